/*
 * Pairs a Netty channel context with the parsed request, so that response helpers can write to the
 * channel and read the request from one object. Instances are made only through newCtxWrapper.
 */
package com.ixrivex.space.httpserver;

import io.netty.channel.ChannelHandlerContext;

public class CtxWrapper {

    private ChannelHandlerContext ctx;
    private HttpRequest httpRequest;

    private CtxWrapper(ChannelHandlerContext ctx, HttpRequest httpRequest) {
        this.ctx = ctx;
        this.httpRequest = httpRequest;
    }

    public ChannelHandlerContext getCtx() {
        return ctx;
    }

    public HttpRequest getHttpRequest() {
        return httpRequest;
    }

    public String getUri() {
        // Drops the query string. For example, "/files/a.txt?x=1" gives "/files/a.txt". A "?" at
        // index 0 is not above 0, so that URI is returned whole.
        int location = this.httpRequest.uri.indexOf("?");
        String ret = this.httpRequest.uri;
        if (location > 0) {
            ret = this.httpRequest.uri.substring(0, location);
        }
        return ret;
    }

    public String getSessionId() {
        return this.httpRequest.getSessionId();
    }

    public static CtxWrapper newCtxWrapper(ChannelHandlerContext ctx, HttpRequest httpRequest) {
        return new CtxWrapper(ctx, httpRequest);
    }
}
