package com.ixrivex.space.httpserver;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.FileRegion;
import io.netty.handler.codec.MessageToByteEncoder;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpEncode extends MessageToByteEncoder<Object> {

    @Override
    protected void encode(ChannelHandlerContext ctx, Object msg, ByteBuf out) throws Exception {
        // A ByteBuf is copied into the output buffer. A FileRegion cannot be copied, so it is
        // passed on unchanged to the next outbound handler, retained because the encoder
        // releases each message after encode.
        if (msg instanceof ByteBuf) {
            out.writeBytes((ByteBuf) msg);
        } else if (msg instanceof FileRegion) {
            ctx.write(((FileRegion) msg).retain());
        } else if (msg instanceof HttpResponseHeader) {
            // status line, headers, blank line, then the body the header holds
            HttpResponseHeader header = (HttpResponseHeader) msg;
            StringBuilder head = new StringBuilder(HttpResponseHeader.PROTO + " " + header.statusCode + " " + header.statusText + "\r\n");
            for (Map.Entry<String, String> entry : header.getHeaders().entrySet()) {
                head.append(entry.getKey()).append(": ").append(entry.getValue()).append("\r\n");
            }
            out.writeBytes(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            out.writeBytes(header.bodyData);
            header.bodyData.release();
        } else {
            throw new IllegalArgumentException("Unsupported type: " + msg.getClass().getName());
        }
    }
}
