/*
 * Runs an HTTPS server on Netty in a background thread, with the same start and soft-shutdown flow
 * as the plain server. For every accepted connection it builds a TLS context from a PKCS12
 * keystore packaged as an Android raw resource and puts the TLS handler at the front of the
 * pipeline. It then adds HttpDecode for HttpsRequest, HttpEncode, a chunked writer, an SSL
 * exception handler, a read timeout and a new instance of the caller's handler. shutdown() only
 * makes initChannel close new connections.
 */
package com.ixrivex.space.httpserver;

import android.content.Context;
import android.util.Log;

import com.ixrivex.space.R;
import com.ixrivex.space.util.AppManager;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.WriteBufferWaterMark;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.stream.ChunkedWriteHandler;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;

public class HttpsServer {
  private Channel serverChannel;
  private EventLoopGroup bossGroup, workerGroup;

  private boolean isRunning;

  private boolean isSoftSwitch;


  public <T extends SimpleChannelInboundHandler<HttpRequest>>
  void start(final int port,Class<T> tClass,
             HttpDecode.UploadProcessCallback callback) {

    // Set before the running check, so a repeat call after shutdown only re-admits connections.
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
          .childOption(ChannelOption.WRITE_BUFFER_WATER_MARK, new WriteBufferWaterMark(1024 * 128, 1024 * 256))
          .childOption(ChannelOption.SO_KEEPALIVE, true)
          .childHandler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel socketChannel)
              throws Exception {
              if (!isSoftSwitch) {
                socketChannel.close();
                return;
              }
              // Runs on a worker event loop for each connection, so the keystore is read and a new
              // SslContext built every time. It takes the current activity from AppManager for
              // resource access, and any exception here stops pipeline setup for this connection.
              SslContext sslCtx = createSslContext(AppManager.M().currentActivity());

              Log.d("Thread initChannel", "name:" + Thread.currentThread().getName());
              // addFirst puts TLS ahead of the decoders, so inbound bytes are decrypted before
              // HTTP parsing and outbound bytes are encrypted last.
              socketChannel.pipeline().addFirst(sslCtx.newHandler(socketChannel.alloc()));

              HttpDecode<HttpsRequest> decode = new HttpDecode<>(HttpsRequest.class);
              decode.setUploadcallback(callback);
              socketChannel.pipeline()
                .addLast(decode);
              // turns the HttpResponseHeader of sendError/sendRedirect into bytes
              socketChannel.pipeline().addLast(new HttpEncode());
              // feeds the ChunkedFile of HttpResponse.sendFileChunks as the channel can take it
              socketChannel.pipeline().addLast(new ChunkedWriteHandler());
              // 添加自定义处理器来捕获 SSL 异常
              socketChannel.pipeline().addLast(new SSLExceptionHandler());

              // The value is in seconds: 300000 s is about 83 hours without inbound data.
              socketChannel.pipeline().addLast(new ReadTimeoutHandler(300000));
              socketChannel.pipeline().addLast(tClass.newInstance());
            }
          });
        serverChannel = b.bind("0.0.0.0", port).sync().channel();
        serverChannel.closeFuture().sync();
      } catch (Exception e) {
        isRunning = false;
        Log.d("SimpleHttpServer start exception,", e.toString());
      } finally {
        bossGroup.shutdownGracefully();
        workerGroup.shutdownGracefully();
      }
    }).start();
  }

  private SslContext createSslContext(Context context) throws Exception {
    InputStream keyFile = context.getResources().openRawResource(R.raw.keystore);
    // Uses the provider registered as "BC"; getInstance throws NoSuchProviderException when no
    // such provider is installed.
    KeyStore keyStore = KeyStore.getInstance("PKCS12", "BC");
    keyStore.load(keyFile, "<keystore-password>".toCharArray());

    // The same password opens the store and its key entries; the key manager algorithm is the
    // platform default.
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keyStore, "<keystore-password>".toCharArray());

    return SslContextBuilder.forServer(kmf).build();
  }

  public void shutdown() {
    this.isSoftSwitch = false;
  }
}
