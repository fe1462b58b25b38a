/*
 * Base for WebSocket handlers, holding a helper that encodes one unmasked WebSocket frame in the
 * RFC 6455 layout into a Netty ByteBuf ready to write to the client.
 */
package com.ixrivex.space.controller;

import com.ixrivex.space.interfaces.InterfaceWsHandler;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;

public abstract class BaseWsHandler implements InterfaceWsHandler {

    /**
     * fin must be 0 or 1 and opt at most 15, or null is returned. The first byte puts fin in bit 7
     * and the opcode in the low bits, so fin 1 with opt 1 gives 0x81. The smallest length form is
     * chosen: up to 125 fits in the second byte; 126 to 65535 writes 126 plus a two-byte length;
     * anything larger writes 127 plus eight bytes. A 200-byte payload therefore makes a 204-byte
     * frame.
     */
    private ByteBuf frameBufferNew(byte fin, byte opt, long datalength, byte[] payloadData)
    {
        byte rsv = 0;
        if (fin > 1 || opt > 15) {
            return null;
        }
        byte firstByte = (byte) ((fin << 7) | opt);
        ByteBuffer frameBuffer = null;
        // A null payload or a zero length gives a two-byte frame whose length is 0.
        if (payloadData == null || datalength == 0L) {
            frameBuffer = ByteBuffer.allocate(2);
            frameBuffer.put(firstByte).put(rsv);
        } else {
            if (datalength <= 125){
                frameBuffer = ByteBuffer.allocate(2 + (int) datalength);
                frameBuffer.put(firstByte).put((byte) (rsv + datalength));
                frameBuffer.put(payloadData, 0, (int) datalength);
            }else if(datalength >= 126 && datalength <= 65535){
                frameBuffer = ByteBuffer.allocate(4 + (int) datalength);
                frameBuffer.put(firstByte).put((byte) (rsv + 126));
                frameBuffer.putShort((short) datalength);
                frameBuffer.put(payloadData, 0, (int) datalength);
            }else{
                frameBuffer = ByteBuffer.allocate(10 + (int) datalength);
                frameBuffer.put(firstByte).put((byte) (rsv + 127));
                frameBuffer.putLong(datalength);
                frameBuffer.put(payloadData, 0, (int) datalength);
            }
        }
        // The backing array was sized to exactly header plus payload, so the whole array is copied
        // into a new unpooled ByteBuf.
        byte[] byteArray = frameBuffer.array();
        ByteBuf buffer = Unpooled.buffer();
        buffer.writeBytes(byteArray, 0, byteArray.length);

        return buffer;
    }

}
