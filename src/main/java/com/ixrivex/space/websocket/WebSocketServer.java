/*
 * Runs a Netty server that accepts TCP connections on all interfaces and gives each connection a
 * pipeline of WsDecode followed by WsControllerHandler. start blocks until the server channel
 * closes or binding fails, and then shuts down both event loop groups.
 */
package com.ixrivex.space.websocket;

import android.util.Log;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

public class WebSocketServer {
    /**
     * The calling thread stays blocked for the server's whole lifetime.
     */
    public void start(int port) {
        // The boss group accepts connections and the worker group handles their I/O.
        EventLoopGroup bossGroup = new NioEventLoopGroup();
        EventLoopGroup workerGroup = new NioEventLoopGroup();
        try {
            ServerBootstrap b = new ServerBootstrap();
            b.group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .childOption(ChannelOption.TCP_NODELAY, true)
                    .childOption(ChannelOption.SO_RCVBUF, 16384)
                    .childOption(ChannelOption.SO_SNDBUF, 16384)
                    .childOption(ChannelOption.SO_KEEPALIVE, true)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) {
                            Log.d("Thread initChannel", "name:" + Thread.currentThread().getName());
                            // Inbound data passes through WsDecode before it reaches
                            // WsControllerHandler, so the handler receives what the decoder
                            // produces.
                            ch.pipeline().addLast(new WsDecode());
                            ch.pipeline().addLast(new WsControllerHandler());
                        }
                    });
            // Binds every interface on the given port, and sync waits until the bind has finished.
            ChannelFuture f = b.bind("0.0.0.0", port).sync();
            f.channel().closeFuture().sync();
        } catch (Exception e) {
            // A failed bind or an interrupted wait is only logged; the finally block still
            // releases both groups.
            Log.d("SimpleHttpServer start exception," , e.toString());
        } finally {
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
        }
    }
}
