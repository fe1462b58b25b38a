/*
 * Runs a plain HTTP server on Netty from a background thread, so start() returns at once. Each
 * accepted connection gets its own pipeline: an HttpDecode producing HttpRequest objects, an
 * HttpEncode, a read timeout and a fresh instance of the caller's handler class. shutdown() only
 * clears a flag that initChannel checks, so later connections are closed as they arrive while the
 * listening socket and connections already open stay up.
 */
package com.ixrivex.space.httpserver;

import android.util.Log;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.FixedRecvByteBufAllocator;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.WriteBufferWaterMark;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.timeout.ReadTimeoutHandler;

public class HttpServer {
  private Channel serverChannel;
  private EventLoopGroup bossGroup, workerGroup;

  private boolean isRunning;

  private boolean isSoftSwitch;


  public <T extends SimpleChannelInboundHandler<HttpRequest>>
  void start(final int port,Class<T> tClass,
             HttpDecode.UploadProcessCallback callback) {

  // Set before the running check, so calling start again after shutdown re-admits connections
  // without binding a second server.
  isSoftSwitch = true;
    if (isRunning)
      return;

    isRunning = true;

    bossGroup = new NioEventLoopGroup();
    workerGroup = new NioEventLoopGroup();

    new Thread(() -> {
      try {
        ServerBootstrap b = new ServerBootstrap();
        b.group(bossGroup, workerGroup)
          .channel(NioServerSocketChannel.class)
          .childOption(ChannelOption.TCP_NODELAY, true)
                .childOption(ChannelOption.SO_RCVBUF, 1024 * 100 * 16)
                .childOption(ChannelOption.SO_SNDBUF, 1024 * 100 * 16)
                .childOption(ChannelOption.RCVBUF_ALLOCATOR, new FixedRecvByteBufAllocator(1024 * 100 * 16))
                .childOption(ChannelOption.WRITE_BUFFER_WATER_MARK, new WriteBufferWaterMark(1024 * 128, 1024 * 256))
                .childOption(ChannelOption.SO_KEEPALIVE, true)
          .childHandler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel socketChannel)
              throws IllegalAccessException, InstantiationException {
              if (!isSoftSwitch) {
                socketChannel.close();
                return;
              }
              Log.d("Thread initChannel", "name:" + Thread.currentThread().getName());
              HttpDecode<HttpRequest> decode = new HttpDecode<>(HttpRequest.class);
              decode.setUploadcallback(callback);
              socketChannel.pipeline()
                .addLast(decode);
              // turns the HttpResponseHeader of sendError/sendRedirect into bytes
              socketChannel.pipeline().addLast(new HttpEncode());
              // The argument is in seconds, so the channel is closed after 300000 s, about 83
              // hours, with no inbound data.
              socketChannel.pipeline().addLast(new ReadTimeoutHandler(300000));
              // newInstance needs a public no-argument constructor and gives each connection its
              // own handler object.
              socketChannel.pipeline().addLast(tClass.newInstance());
            }
          });
        serverChannel = b.bind("0.0.0.0", port).sync().channel();
        serverChannel.closeFuture().sync();
      } catch (Exception e) {
        // Cleared on any bind or run failure so that a later start can try again.
        isRunning = false;
        Log.d("SimpleHttpServer start exception,", e.toString());
      } finally {
        bossGroup.shutdownGracefully();
        workerGroup.shutdownGracefully();
      }
    }).start();
  }

  public void shutdown() {
    this.isSoftSwitch = false;
  }
}
