/*
 * Writes raw HTTP/1.1 responses onto a Netty channel in two steps. sendHeader builds the status
 * line and headers into one buffer and flushes it, then a body sender writes text, a ByteBuf or a
 * file after it on the same channel. Callers pass the same header map to both steps. The body step
 * therefore sees what the header step added, and sees the caller's "connection" entry, which
 * decides whether the channel closes after the body. Files go as a file region on plain
 * connections and as chunks over TLS. Error replies go as an HttpResponseHeader carrying its own
 * body.
 */
package com.ixrivex.space.httpserver;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixrivex.space.config.err.ResponseCodeErr;
import com.ixrivex.space.data.table.data.DSession;
import com.ixrivex.space.util.AppManager;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.DefaultFileRegion;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.stream.ChunkedFile;
import io.netty.util.internal.SystemPropertyUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class HttpResponse {

    /**
     * This is public and not final, and it is the protocol text in every status line built by
     * makeResponseHeader.
     */
    public static String PROTO = "HTTP/1.1";

    public static final int HTTP_CACHE_SECONDS = 60;
    public static final String HTTP_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss zzz";
    public static final String HTTP_DATE_GMT_TIMEZONE = "GMT";

    /**
     * 一次发送的数据最大字节数20M
     */
    private static final int maxOneTrans = 20971520;

    private static final Pattern INSECURE_URI = Pattern.compile(".*[<>&\"].*");
    private static final Pattern ALLOWED_FILE_NAME = Pattern.compile("[A-Za-z0-9][-_A-Za-z0-9\\.]*");

    /**
     * Reads the stream to its end in 10 KB steps into a growing heap buffer, so the whole content
     * is held in memory. The stream is not closed here, and the caller owns the returned buffer.
     */
    public static ByteBuf convert(InputStream stream) throws IOException {
        int buffer_size = 10 * 1024;
        ByteBuf buff = Unpooled.buffer();
        byte[] buf = new byte[buffer_size];
        while (true) {
            int n = stream.read(buf);
            if (n == -1)
                break;
            buff.writeBytes(buf, 0, n);
        }
        return buff;
    }

    /**
     * Writes the status line, each header, then the blank line that ends the header block. This
     * adds Content-Type, and Set-Cookie when the request has no Cookie header and the caller set
     * none (the session cookie of /signin), into the caller's map. Callers read that same map
     * afterwards. Header order follows HashMap iteration.
     */
    private static void makeResponseHeader(final CtxWrapper ctxWrapper,
                                           int code,
                                           String msg,
                                           String content_type,
                                           Map<String, String> headers,
                                           ByteBuf buff) {
        // The status line and header lines are encoded with the platform default charset, while
        // bodies in this class are encoded as UTF-8.
        buff.writeBytes((PROTO + " " + code + " " + msg + "\r\n").getBytes());
        headers.put("Content-Type", content_type);
        // This tests the request's own headers, not the caller's map. makeNewCookie runs for every
        // request without a Cookie header, even when the caller's map already holds Set-Cookie and
        // putIfAbsent keeps that value.
        if(!ctxWrapper.getHttpRequest().headers.containsKey("Cookie")) {
            DSession cookie = DSession.makeNewCookie();
            headers.putIfAbsent("Set-Cookie", "sessionId=" + cookie.getSessionId());
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            buff.writeBytes((header.getKey() + ": " + header.getValue() + "\r\n").getBytes());
        }
        buff.writeBytes("\r\n".getBytes());
    }

    public static void sendHeader(final CtxWrapper ctxWrapper,
                                  int code,
                                  String msg,
                                  String content_type,
                                  Map<String, String> headers) {
        // The buffer comes from the channel's allocator. After writeAndFlush Netty owns it and
        // releases it once it is written. The flush puts the header on the wire before any body
        // write that follows.
        ByteBuf buff = ctxWrapper.getCtx().alloc().directBuffer();
        makeResponseHeader(ctxWrapper, code, msg, content_type, headers, buff);
        ctxWrapper.getCtx().writeAndFlush(buff);
    }

    public static void sendFile0Copy(final CtxWrapper ctxWrapper,
                                     Map<String, String> headers,
                                     RandomAccessFile raf) {
        try {
            // Offset 0 with the file's full length sends the whole file. An IOException from
            // length() is rethrown unchecked.
            sendFile0Copy(ctxWrapper, headers, raf, 0, raf.length());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void sendFile0Copy(final CtxWrapper ctxWrapper,
                                     Map<String, String> headers,
                                     RandomAccessFile raf,
                                     final long offset,
                                     final long requiredLength) {
        // The branch is chosen on each call from the current pipeline, because a file region
        // cannot pass through TLS encryption.
        if(isHttps(ctxWrapper)) {
            sendFileChunks(ctxWrapper, headers, raf, offset, requiredLength);
            return;
        }
        try {
            raf.seek(offset);
            long fileLength = raf.length();
            // Example on a 1000-byte file at offset 100: requiredLength -1 or 0 gives 900 bytes,
            // 50 gives 50, and 5000 stays at 900.
            long length = fileLength - offset;
            if (requiredLength > 0 && requiredLength < length)
                length = requiredLength;
            // The region covers offset to offset plus length, independent of the channel position.
            // Netty closes the file channel when it releases the region after the write.
            DefaultFileRegion fileRegion = new DefaultFileRegion(raf.getChannel(), offset, length);
            // The key must be the lowercase "connection" and the value exactly "keep-alive" to
            // keep the channel open, since HashMap keys and equals are case-sensitive. Any other
            // value closes the channel after the region is written.
            if(headers.containsKey("connection")) {
                if(headers.get("connection").equals("keep-alive")) {
                    ctxWrapper.getCtx().writeAndFlush(fileRegion);
                } else {
                    ctxWrapper.getCtx().writeAndFlush(fileRegion).addListener(ChannelFutureListener.CLOSE);
                }
            } else if(ctxWrapper.getHttpRequest().isKeepAlive()) {
                ctxWrapper.getCtx().writeAndFlush(fileRegion);
            } else {
                ctxWrapper.getCtx().writeAndFlush(fileRegion).addListener(ChannelFutureListener.CLOSE);
            }
            // Logs when the requested length was cut to the file's end. For example, offset 100
            // with 5000 requested on a 1000-byte file logs 5000 against 900. -1, meaning the whole
            // file, is not logged.
            if(requiredLength != -1 && requiredLength != length) {
                Log.d("ERROR", "sendLen != length, sendLen:" + requiredLength + ", length：" + length);
            }
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends the file as 8192-byte chunks so that SslHandler can encrypt them. The pipeline's
     * ChunkedWriteHandler reads each chunk only when the channel can take it and closes the file
     * after the last one. A failed write is only printed.
     */
    private static void sendFileChunks(final CtxWrapper ctxWrapper,
                                       Map<String, String> headers,
                                       RandomAccessFile raf,
                                       final long offset,
                                       final long requiredLength) {
        try {
            raf.seek(offset);
            long fileLength = raf.length();
            long length = fileLength - offset;
            if (requiredLength > 0 && requiredLength < length)
                length = requiredLength;
            // Example: a 20000-byte range goes as chunks of 8192, 8192 and 3616 bytes.
            int bufferSize = 8192;
            ctxWrapper.getCtx().writeAndFlush(new ChunkedFile(raf, offset, length, bufferSize)).addListener(future -> {
                if (!future.isSuccess()) {
                    future.cause().printStackTrace();
                }
            });
            // Close the channel if not keep-alive
            if (!"keep-alive".equalsIgnoreCase(headers.getOrDefault("connection", ""))
                && !ctxWrapper.getHttpRequest().isKeepAlive()) {
                // The empty write is queued after the file, so the close happens only once its
                // chunks are flushed. Unlike sendFile0Copy, the header value is compared ignoring
                // case here.
                ctxWrapper.getCtx().writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
            }
        } catch (IOException e) {
            ctxWrapper.getCtx().writeAndFlush(new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.INTERNAL_SERVER_ERROR))
                .addListener(ChannelFutureListener.CLOSE);
            e.printStackTrace();
        }
    }


    /**
     * The text is encoded as UTF-8, the same encoding the callers use to count Content-Length. The
     * close rule is the same as in sendFile0Copy.
     */
    public static void sendBodyText(final CtxWrapper ctxWrapper, Map<String, String> headers, String text) {
        ByteBuf body = ctxWrapper.getCtx().alloc().directBuffer();
        body.writeBytes(text.getBytes(StandardCharsets.UTF_8));
        if(headers.containsKey("connection")) {
            if(headers.get("connection").equals("keep-alive")) {
                ctxWrapper.getCtx().writeAndFlush(body);
            } else {
                ctxWrapper.getCtx().writeAndFlush(body).addListener(ChannelFutureListener.CLOSE);
            }
        } else if(ctxWrapper.getHttpRequest().isKeepAlive()) {
            ctxWrapper.getCtx().writeAndFlush(body);
        } else {
            ctxWrapper.getCtx().writeAndFlush(body).addListener(ChannelFutureListener.CLOSE);
        }
    }

    /**
     * The buffer passes to Netty, which releases it after writing, so the caller must not release
     * or reuse it afterwards.
     */
    public static void sendBodyByteBuff(final CtxWrapper ctxWrapper, Map<String, String> headers, ByteBuf buff) {
        if(headers.containsKey("connection")) {
            if(headers.get("connection").equals("keep-alive")) {
                ctxWrapper.getCtx().writeAndFlush(buff);
            } else {
                ctxWrapper.getCtx().writeAndFlush(buff).addListener(ChannelFutureListener.CLOSE);
            }
        } else if(ctxWrapper.getHttpRequest().isKeepAlive()) {
            ctxWrapper.getCtx().writeAndFlush(buff);
        } else {
            ctxWrapper.getCtx().writeAndFlush(buff).addListener(ChannelFutureListener.CLOSE);
        }
    }

    public static boolean isHttps(final CtxWrapper ctxWrapper) {
        // A handler registered under the name "ssl", or any SslHandler instance in the pipeline,
        // makes the connection count as HTTPS.
        return ctxWrapper.getCtx().pipeline().get("ssl") != null ||
                ctxWrapper.getCtx().pipeline().get(SslHandler.class) != null;
    }

    public static void sendFile(final CtxWrapper ctxWrapper, String path, final String content_type) {
        try {
            // A missing or unreadable file throws here, before any header is written, and is
            // rethrown as RuntimeException.
            RandomAccessFile raf = new RandomAccessFile(path, "r");
            Map<String, String> headers = new HashMap<>();
            // Content-Length is the file size at open time. The -1 passed to sendFile0Copy below
            // means send to the end of the file.
            headers.put("Content-Length", String.valueOf(raf.length()));
            headers.put("Cache-Control", "max-age=290304000, public");
            headers.put("Date", new Date().toString());
            HttpResponse.sendHeader(ctxWrapper, 200, "OK", content_type, headers);
            HttpResponse.sendFile0Copy(ctxWrapper, headers, raf, 0, -1);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void sendAssetFile(final CtxWrapper ctxWrapper, String path, String content_type) {
        try {
            // This needs an activity to be current, because the assets are opened through it.
            InputStream stream = AppManager.M().currentActivity().getAssets().open(path);
            ByteBuf body = null;
            // The asset is read fully into memory so that its byte count is known for
            // Content-Length. The finally block closes the stream even when reading fails.
            try {
                body = HttpResponse.convert(stream);
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                stream.close();
            }
            Map<String, String> headers = new HashMap<>();
            headers.put("X-Content-Type-Options", "nosniff");
            headers.put("Content-Length", String.valueOf(body.readableBytes()));
            HttpResponse.sendHeader(ctxWrapper, 200, "OK", content_type, headers);
            HttpResponse.sendBodyByteBuff(ctxWrapper, headers, body);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void sendFileDisposition(final CtxWrapper ctxWrapper, String path, final String contentType, String disposition) {
        try {
            // Example: "/sdcard/docs/a.txt" gives "a.txt". A path without "/" makes lastIndexOf
            // return -1, so the whole path is used.
            String filename = path.substring(path.lastIndexOf("/")+1);
            RandomAccessFile raf = new RandomAccessFile(path, "r");
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Length", String.valueOf(raf.length()));
            headers.put("Cache-Control", "max-age=290304000, public");
            headers.put("Date", new Date().toString());
            // disposition is the disposition type placed before ";filename=". Example:
            // "attachment;filename=a.txt".
            headers.put("Content-Disposition",  disposition + ";filename="+ filename);
            HttpResponse.sendHeader(ctxWrapper, 200, "OK", contentType, headers);
            HttpResponse.sendFile0Copy(ctxWrapper, headers, raf, 0, -1);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void sendJson(final CtxWrapper ctxWrapper, JSONObject jsonObject) {
        HttpResponse.sendText(ctxWrapper, jsonObject.toString());
    }

    /**
     * A fresh map is used, so the response carries only Content-Length, Content-Type and possibly
     * Set-Cookie.
     */
    public static void sendText(final CtxWrapper ctxWrapper, String text) {
        HttpResponse.sendText(ctxWrapper, new HashMap<>(), text);
    }

    /**
     * The caller's map is changed in place. Content-Type is always application/json, whatever the
     * text holds. Content-Length counts UTF-8 bytes, so "é" counts as 2.
     */
    public static void sendText(final CtxWrapper ctxWrapper, Map<String, String> headers, String text) {
        headers.put("Content-Length", String.valueOf(text.getBytes(StandardCharsets.UTF_8).length));
        HttpResponse.sendHeader(ctxWrapper, 200, "OK", "application/json", headers);
        HttpResponse.sendBodyText(ctxWrapper, headers, text);
    }

    /**
     * A new ObjectMapper is built on each call. A serialization failure propagates as a checked
     * exception before anything is written.
     */
    public static void sendRoot(final CtxWrapper ctxWrapper, Object map) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // 只序列化非空属性
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // 使用默认命名策略
        mapper.setPropertyNamingStrategy(null);
        String text = mapper.writeValueAsString(map);
        Map<String, String> headers = new HashMap<>();
        // Each JSON reply from this method also carries these cross-origin headers.
        headers.put("Access-Control-Allow-Origin", "*");
        headers.put("Access-Control-Allow-Methods", "GET, POST, PUT");
        headers.put("Access-Control-Allow-Headers", "X-Custom-Header");
        headers.put("Access-Control-Allow-Credentials'", "true");
        headers.put("Content-Length", String.valueOf(text.getBytes(StandardCharsets.UTF_8).length));
        HttpResponse.sendHeader(ctxWrapper, 200, "OK", "application/json", headers);
        HttpResponse.sendBodyText(ctxWrapper, headers, text);
    }

    public static void sendXml(final CtxWrapper ctxWrapper, String text) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Length", String.valueOf(text.getBytes(StandardCharsets.UTF_8).length));
        HttpResponse.sendHeader(ctxWrapper, 200, "OK", "text/xml;charset=utf-8", headers);
        HttpResponse.sendBodyText(ctxWrapper, headers, text);
    }

    /**
     * The lowercase "connection: close" entry is sent to the client with the other headers.
     * sendBodyText then sees it and closes the channel after the body is written.
     */
    public static void sendTextClose(final CtxWrapper ctxWrapper, String text) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Length", String.valueOf(text.getBytes(StandardCharsets.UTF_8).length));
        headers.put("connection", "close");
        HttpResponse.sendHeader(ctxWrapper, 200, "OK", "application/json", headers);
        HttpResponse.sendBodyText(ctxWrapper, headers, text);
    }

    public static void sendByteBuff(final CtxWrapper ctxWrapper, final String content_type, ByteBuf buff) {
        Map<String, String> headers = new HashMap<>();
        // Content-Length is the buffer's readable bytes at this moment. The buffer itself is then
        // written as the body and passes to Netty.
        headers.put("Content-Length", String.valueOf(buff.readableBytes()));
        headers.put("Cache-Control", "max-age=290304000, public");
        headers.put("Date", new Date().toString());
        HttpResponse.sendHeader(ctxWrapper, 200, "OK", content_type, headers);
        HttpResponse.sendBodyByteBuff(ctxWrapper, headers, buff);
    }

    public static void sendRangeFile(final CtxWrapper ctxWrapper, String path,
                                     final String contentType) throws Exception {
        File file = new File(path);
        // A missing, hidden or non-regular file, such as a directory, gets 404 and nothing else is
        // written.
        if (!file.exists() || file.isHidden() || !file.isFile()) {
            sendError(ctxWrapper, HttpResponseStatus.NOT_FOUND);
            return;
        }
        long fileLength = file.length();
        long start = 0;
        // Without a Range header the whole file is sent as one range. For example, a 1000-byte
        // file gives "bytes 0-999/1000", still with status 206.
        long end = fileLength - 1;
        String rangeHeader = ctxWrapper.getHttpRequest().headers.get("Range");
        if (rangeHeader != null) {
            try {
                // Example: "bytes=100-199" on a 1000-byte file gives start 100 and end 199, which
                // is 100 bytes. "bytes=500-" and "bytes=500-5000" run to byte 999. With an empty
                // first part the second is a count from the end, so "bytes=-500" gives 500-999.
                // Any text that fails to parse, such as "0-1,5-9", yields 400.
                String[] parts = rangeHeader.replace("bytes=", "").split("-");
                if (!parts[0].isEmpty()) {
                    start = Long.parseLong(parts[0]);
                } else if (parts.length > 1 && !parts[1].isEmpty()) {
                    start = Math.max(0, fileLength - Long.parseLong(parts[1]));
                }
                if (parts.length > 1 && !parts[1].isEmpty() && !parts[0].isEmpty()) {
                    end = Math.min(Long.parseLong(parts[1]), fileLength - 1);
                }
            } catch (Exception e) {
                sendError(ctxWrapper, HttpResponseStatus.BAD_REQUEST);
                return;
            }
            // Example on a 1000-byte file: "bytes=1000-" gives start 1000, which is at least the
            // length, and "bytes=200-100" gives end below start, so both get 416. On an empty file
            // any Range gets 416, because start 0 is not below length 0.
            if (start < 0 || start >= fileLength || end < start) {
                sendError(ctxWrapper, HttpResponseStatus.REQUESTED_RANGE_NOT_SATISFIABLE);
                return;
            }
        }

        // Example: start 100 and end 199 give 100 bytes. This count is sent as Content-Length and
        // also passed as the length to send, so the body matches the header.
        long contentLength = end - start + 1;
        Map<String, String> headers = new HashMap<>();
        // Locale.ENGLISH keeps the numbers in ASCII digits whatever the device locale is.
        headers.put("Content-Range", String.format(Locale.ENGLISH, "bytes %d-%d/%d", start, end, fileLength));
        headers.put("Content-Length", String.valueOf(contentLength));
        // makeResponseHeader puts the same Content-Type again under the same key, so only one line
        // is sent.
        headers.put("Content-Type", contentType);
        headers.put("Accept-Ranges", "bytes");
        // 发送响应头
        HttpResponse.sendHeader(ctxWrapper, 206, "Partial Content", contentType, headers);
        try {
            // The file region (or, over HTTPS, its chunks) is read as the channel takes it, not
            // held in memory, and the file is closed once it is sent.
            HttpResponse.sendFile0Copy(ctxWrapper, headers, new RandomAccessFile(file, "r"), start, contentLength);
        } catch (IOException e) {
            sendError(ctxWrapper, HttpResponseStatus.INTERNAL_SERVER_ERROR);
        }
    }

    private static List<ByteBuf> getByteBufByRange(RandomAccessFile raf, int start, int end) throws IOException {
        List<ByteBuf> list = new ArrayList<>();
        int startLen = start;
        int endLen = end;
        boolean over = false;
        int sum = 0;
        //movingPointer表示当前Buffer中已写入的字节数
        int movingPointer = 0;
        //需要发送的数据
        ByteBuf needSendBuf = null;
        raf.seek(0);
        raf.skipBytes(startLen);
        //用来接收数据的Buffer
        byte[] buffer = new byte[1024];
        int readResult = 0;
        needSendBuf = Unpooled.buffer();
        sum = 0;
        //从数据起始位开始读取到需要结束的位置
        while (true) {
            readResult = raf.read(buffer);
            if (readResult == -1) {
                break;
            }
            if (endLen < 1) {
                //如果endLen没有设置，则全部写入
                needSendBuf.writeBytes(buffer, 0, readResult);
                over = false;
                movingPointer += readResult;
                sum += readResult;
            } else {//如果endLen已经设置
                int newSum = sum + readResult;
                if (newSum < endLen) {
                    needSendBuf.writeBytes(buffer, 0, readResult);
                    over = false;
                    movingPointer += readResult;
                    sum = newSum;
                } else if (newSum == endLen) {
                    needSendBuf.writeBytes(buffer, 0, readResult);
                    movingPointer += readResult;
                    over = true;
                    sum = newSum;
                } else if (newSum > endLen) {
                    int newLen = endLen - sum;
                    needSendBuf.writeBytes(buffer, 0, newLen);
                    movingPointer += newLen;
                    over = true;
                    sum += newLen;
                }
            }

            if (movingPointer >= 65535) {
                //如果字节大 就拆开
                list.add(needSendBuf);
                if (!over) {
                    needSendBuf = Unpooled.buffer();
                }
                movingPointer = 0;
            }
            if (over) {
                break;
            }
        }
        if (movingPointer > 0) {
            list.add(needSendBuf);
        }
        return list;
    }

    private static String sanitizeUri(String uri) {
        // Decode the path.
        try {
            uri = URLDecoder.decode(uri, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new Error(e);
        }
        if (!uri.startsWith("/")) {
            return null;
        }
        // Convert file separators.
        uri = uri.replace('/', File.separatorChar);
        // Simplistic dumb security check.
        // You will have to do something serious in the production environment.
        if (uri.contains(File.separator + '.') ||
                uri.contains('.' + File.separator) ||
                uri.startsWith(".") || uri.endsWith(".") ||
                INSECURE_URI.matcher(uri).matches()) {
            return null;
        }
        return SystemPropertyUtil.get("user.dir") + File.separator + uri;
    }

    private static void sendRedirect(final CtxWrapper ctxWrapper, String newUri) {
        HttpResponseHeader header = new HttpResponseHeader(ctxWrapper.getHttpRequest(),
                HttpResponseStatus.FOUND.code(), HttpResponseStatus.FOUND.toString());
        header.addHeader("Location", newUri);
        header.End();
        ctxWrapper.getCtx().writeAndFlush(header).addListener(ChannelFutureListener.CLOSE);
    }

    /**
     * The reply is an HttpResponseHeader object rather than raw bytes. HttpEncode writes it as
     * status line, headers and its bodyData, then the channel is closed. The reason text reads
     * like "Failure: 404 Not Found".
     */
    public static void sendError(final CtxWrapper ctxWrapper, HttpResponseStatus status) {
        HttpResponseHeader header = new HttpResponseHeader(ctxWrapper.getHttpRequest(),
                status.code(), "Failure: " + status);
        header.setContentType("text/plain; charset=UTF-8");
        header.End();
        ctxWrapper.getCtx().writeAndFlush(header).addListener(ChannelFutureListener.CLOSE);
    }

    private static void sendNotModified(final CtxWrapper ctxWrapper) {
        DefaultFullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_MODIFIED);
        setDateHeader(response);
        ctxWrapper.getCtx().writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }

    private static void setDateHeader(FullHttpResponse response) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat(HTTP_DATE_FORMAT, Locale.US);
        dateFormatter.setTimeZone(TimeZone.getTimeZone(HTTP_DATE_GMT_TIMEZONE));
        Calendar time = new GregorianCalendar();
        response.headers().set("Date", dateFormatter.format(time.getTime()));
    }

    private static void setDateAndCacheHeaders(Map<String, String> headers,
                                               File fileToCache) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat(HTTP_DATE_FORMAT, Locale.US);
        dateFormatter.setTimeZone(TimeZone.getTimeZone(HTTP_DATE_GMT_TIMEZONE));
        Calendar time = new GregorianCalendar();
        headers.put("Date", dateFormatter.format(time.getTime()));
        time.add(Calendar.SECOND, HTTP_CACHE_SECONDS);
        headers.put("Expires", dateFormatter.format(time.getTime()));
        headers.put("Cache-Control", "private, max-age=" + HTTP_CACHE_SECONDS);
        headers.put("Last-Modified", dateFormatter.format(new Date(fileToCache.lastModified())));
    }

    /**
     * The error goes out with status 200, so the client learns of the error only from the JSON
     * body.
     */
    public static void sendCodeError(final CtxWrapper ctxWrapper,
                                     ResponseCodeErr err) {
        String text = err.toJsonText();
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Length", String.valueOf(text.getBytes(StandardCharsets.UTF_8).length));
        HttpResponse.sendHeader(ctxWrapper, 200, "OK", "application/json", headers);
        HttpResponse.sendBodyText(ctxWrapper, headers, text);
    }

    /**
     * Because this goes through sendRoot, the reply also carries its cross-origin headers. A
     * Jackson failure is rethrown as RuntimeException.
     */
    public static void sendCodeMessage(final CtxWrapper ctxWrapper,
                                       int code, String message) {
        Map<String, Object> map = new HashMap<>();
        map.put("code", code);
        map.put("message", message);
        try {
            HttpResponse.sendRoot(ctxWrapper, map);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends the Ok value of ResponseCodeErr through the same 200 JSON path as any other error
     * code.
     */
    public static void sendOkCode(final CtxWrapper ctxWrapper) {
        HttpResponse.sendCodeError(ctxWrapper, ResponseCodeErr.Ok);
    }
}
