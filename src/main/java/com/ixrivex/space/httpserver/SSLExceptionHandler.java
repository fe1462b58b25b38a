/*
 * Closes the connection when a TLS handshake fails, after printing the reason to stderr. Any other
 * exception has its stack trace printed and is passed on to the next inbound handler.
 */
package com.ixrivex.space.httpserver;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import javax.net.ssl.SSLHandshakeException;

public class SSLExceptionHandler extends ChannelInboundHandlerAdapter {
  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
    if (cause instanceof SSLHandshakeException) {
      // 在这里处理 SSL 握手异常
      System.err.println("SSL 握手失败: " + cause.getMessage());
      // 关闭连接
      ctx.close();
    } else {
      // 处理其他异常
      cause.printStackTrace();
      ctx.fireExceptionCaught(cause);
    }
  }
}
