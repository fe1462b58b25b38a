/*
 * Receives the WsRequest objects decoded earlier in the pipeline and hands each one to a handler
 * chosen by its cmd value. Commands 1000–1007, 1010–1012 and 1020 all go to the one
 * MessageAppHandler built in the constructor, and any other cmd is logged and dropped. Writes made
 * while handling a read are flushed when the read batch completes. Any exception prints its stack
 * trace and closes the channel.
 */
package com.ixrivex.space.websocket;

import android.util.Log;

import com.ixrivex.space.controllerws.MessageAppHandler;
import com.ixrivex.space.interfaces.InterfaceWsHandler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

public class WsControllerHandler extends SimpleChannelInboundHandler<WsRequest> {

    /**
     * Created once per WsControllerHandler and reused for every request it routes.
     */
    private MessageAppHandler messageAppHandler;

    public WsControllerHandler() {
        messageAppHandler = new MessageAppHandler();
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        ctx.fireChannelActive();
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, WsRequest request) throws Exception {
        InterfaceWsHandler dohandler = null;
        // Both case groups pick the same handler. An unlisted cmd leaves dohandler null, so the
        // request is only logged.
        switch (request.cmd) {
            case 1010:
            case 1011:
            case 1012:
               dohandler = messageAppHandler;
                break;

            case 1000:
            case 1001:
            case 1002:
            case 1003:
            case 1004:
            case 1005:
            case 1006:
            case 1007:
            case 1020:
                dohandler = messageAppHandler;
                break;
            default:
                Log.d("ERROR", "doOnRequest cmd not found = " + request.cmd);
                break;
        }
        if (dohandler != null) {
            dohandler.doOnRequest(ctx, request);
        } else {
            Log.d("ERROR", "not had dohandler = " + request.cmd);
        }
    }

    /**
     * Queues a 100 Continue response without flushing it; it goes out at the next flush, such as
     * the one in channelReadComplete.
     */
    private void send100Continue(ChannelHandlerContext ctx) {
        HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1,
                HttpResponseStatus.CONTINUE);
        ctx.write(response);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        ctx.fireChannelInactive();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        cause.printStackTrace();
        ctx.close();
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
        ctx.flush();
    }
}
