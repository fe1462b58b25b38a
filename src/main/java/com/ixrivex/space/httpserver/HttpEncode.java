package com.ixrivex.space.httpserver;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.FileRegion;
import io.netty.handler.codec.MessageToByteEncoder;

public class HttpEncode extends MessageToByteEncoder<Object> {

    @Override
    protected void encode(ChannelHandlerContext ctx, Object msg, ByteBuf out) throws Exception {
        // A ByteBuf is copied into the output buffer. A FileRegion cannot be copied, so it is
        // passed on unchanged to the next outbound handler.
        if (msg instanceof ByteBuf) {
            out.writeBytes((ByteBuf) msg);
        } else if (msg instanceof FileRegion) {
            ctx.write(msg);
        } else {
            throw new IllegalArgumentException("Unsupported type: " + msg.getClass().getName());
        }
    }
}
