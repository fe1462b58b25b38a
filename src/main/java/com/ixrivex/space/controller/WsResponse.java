/*
 * Sends JSON messages to WebSocket clients. It serializes a map with Jackson and wraps the UTF-8
 * bytes in a single final text frame built by hand, and it offers a small helper for building
 * org.json objects.
 */
package com.ixrivex.space.controller;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WsResponse {

    /**
     * Writes into the given object and returns it, or into a new one when o is null; a
     * JSONException is rethrown unchecked.
     */
    public static JSONObject makeJson(JSONObject o, String key, Object val) {
        JSONObject json = null;
        if (null == o) {
            json = new JSONObject();
        } else {
            json = o;
        }

        try {
            json.put(key, val);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return json;
    }

    public static void sendToClient(ChannelHandlerContext ctx, int cmd, Map<String, Object> res) {

        // A cmd already in the map is kept, so the argument only fills it in when absent; the map
        // passed in is modified.
        if (!res.containsKey("cmd")) {
            res.put("cmd", cmd);
        }
        ObjectMapper objectMapper = new ObjectMapper();
        // Null values are left out of the JSON text.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        objectMapper.setPropertyNamingStrategy(null);

        try {
            String content = objectMapper.writeValueAsString(res);
            byte[] data = content.getBytes(StandardCharsets.UTF_8);
            // FIN 1 with opcode 1 marks a complete text frame; a null frame is never written.
            ByteBuf buf = frameBufferNew((byte) 0x01, (byte) 0x01, data.length, data);
            if (null != buf) {
                ctx.writeAndFlush(buf);
            }
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * cmd is put before key, so a key of "cmd" replaces the cmd value.
     */
    public static void sendToClient(ChannelHandlerContext ctx, int cmd, String key, Object val) {
        Map<String, Object> res = new HashMap<>();
        res.put("cmd", cmd);
        res.put(key, val);
        sendToClient(ctx, cmd, res);
    }

    /**
     * Builds an unmasked WebSocket frame carrying the given payload.
     *
     * @param FIN     final-fragment bit, 0 or 1
     * @param OPCODE  frame opcode, 0 to 15
     * @param size    payload length
     * @param content payload bytes
     * @return the encoded frame, or null if FIN or OPCODE is out of range
     */
    public static ByteBuf frameBufferNew(byte FIN, byte OPCODE, long size, byte[] content) {
        if (FIN > 1 || OPCODE > 15) {
            return null;
        }
        ByteBuffer byteBuffer = null;

        // The first byte packs FIN into the top bit and the opcode into the low four bits, so FIN
        // 1 with opcode 1 gives 0x81; the second byte's mask bit stays 0, so frames go out
        // unmasked.
        byte _first = (byte) (FIN << 7 | OPCODE);
        byte _second = 0;
        if (null == content || size == 0) {
            byteBuffer = ByteBuffer.allocate(2);
            byteBuffer.put(_first).put(_second);
        } else if (size <= 125) {
            byteBuffer = ByteBuffer.allocate((int) size + 2);
            byteBuffer.put(_first).put((byte) (_second + size));
            byteBuffer.put(content, 0, (int) size);
        } else if (size >= 126 && size <= 65535) {
            byteBuffer = ByteBuffer.allocate((int) size + 4);
            byteBuffer.put(_first).put((byte) (_second + 126));
            byteBuffer.putShort((short) size);
            byteBuffer.put(content, 0, (int) size);
        } else {
            // Longer payloads use marker 127 followed by an eight-byte length.
            byteBuffer = ByteBuffer.allocate((int) size + 10);
            byteBuffer.put(_first).put((byte) (_second + 127));
            byteBuffer.putLong(size);
            byteBuffer.put(content, 0, (int) size);
        }
        // The backing array holds exactly the header and payload, so all of it is copied into the
        // Netty buffer.
        ByteBuf byteBuf = Unpooled.buffer();
        byte[] sendContent = byteBuffer.array();
        byteBuf.writeBytes(sendContent, 0, sendContent.length);
        return byteBuf;
    }
}
