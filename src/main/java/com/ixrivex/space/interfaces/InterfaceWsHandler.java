/*
 * Handler contract for a WsRequest arriving with a Netty channel context; may throw any Exception.
 */
package com.ixrivex.space.interfaces;

import com.ixrivex.space.websocket.WsRequest;

import io.netty.channel.ChannelHandlerContext;

public interface InterfaceWsHandler {
    void doOnRequest(ChannelHandlerContext ctx, WsRequest req) throws Exception;
}
