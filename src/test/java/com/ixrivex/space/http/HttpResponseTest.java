/*
 * Starts an HttpServer and an HttpsServer once per class run, both routing requests to
 * FileHandler, and checks HttpResponse's file answers over real sockets. The checks cover byte
 * ranges cut at the file's end, complete bodies, and TLS sending that reads the file only as fast
 * as the client drains it and then closes it. One test runs HttpEncode alone in an EmbeddedChannel
 * to check the status line of an encoded header. The static fields hold the test files and ports
 * that all tests share, and servers() fills them on the first call only.
 */
package com.ixrivex.space.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixrivex.space.Phone;
import com.ixrivex.space.httpserver.CtxWrapper;
import com.ixrivex.space.httpserver.HttpEncode;
import com.ixrivex.space.httpserver.HttpRequest;
import com.ixrivex.space.httpserver.HttpResponse;
import com.ixrivex.space.httpserver.HttpResponseHeader;
import com.ixrivex.space.httpserver.HttpServer;
import com.ixrivex.space.httpserver.HttpsServer;
import com.ixrivex.space.util.AppManager;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;

import javax.net.ssl.SSLContext;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.embedded.EmbeddedChannel;

/** HttpResponse's file answers through running HTTP and HTTPS servers, and HttpEncode's status line. */
@RunWith(RobolectricTestRunner.class)
public class HttpResponseTest {
    /**
     * Static so the files and servers made on the first servers() call are reused by later tests,
     * because JUnit builds a new instance for each test.
     */
    private static File small;
    private static File big;
    private static int port;
    private static int httpsPort;

    /** GET /range?path=P answers with sendRangeFile, any other path with sendFile. */
    public static class FileHandler extends SimpleChannelInboundHandler<HttpRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, HttpRequest request) throws Exception {
            CtxWrapper wrapper = CtxWrapper.newCtxWrapper(ctx, request);
            String path = (String) request.getParams.get("path");
            // Requests for other URIs, such as /file in the HTTPS test, take the sendFile branch.
            if (wrapper.getUri().equals("/range")) {
                HttpResponse.sendRangeFile(wrapper, path, "audio/mpeg");
            } else {
                HttpResponse.sendFile(wrapper, path, "application/octet-stream");
            }
        }
    }

    @Before
    public void servers() throws Exception {
        // the HTTPS server reads its keystore through the current screen
        AppManager.M().addActivity(Robolectric.buildActivity(Activity.class).setup().get());
        // port is still 0 only before the first test, so the files are made and the servers
        // started once per class run.
        if (port == 0) {
            File dir = Files.createTempDirectory("files").toFile();
            small = new File(dir, "small.bin");
            big = new File(dir, "big.bin");
            // 16 MiB from a Random seeded with 1, so the contents are the same on every run; small
            // holds the first 1000 of these bytes.
            byte[] data = new byte[16 * 1024 * 1024];
            new Random(1).nextBytes(data);
            Files.write(small.toPath(), Arrays.copyOf(data, 1000));
            Files.write(big.toPath(), data);
            // The provider is added before the HTTPS server starts.
            java.security.Security.addProvider(new BouncyCastleProvider());
            port = Phone.freePort();
            new HttpServer().start(port, FileHandler.class, null);
            httpsPort = Phone.freePort();
            new HttpsServer().start(httpsPort, FileHandler.class, null);
        }
    }

    /** Sends a GET (with a cookie, so no session is made) and reads the head and Content-Length bytes. */
    private static String[] get(Socket socket, String uri, String headers, ByteArrayOutputStream body) throws Exception {
        // A 5 s read timeout makes a silent server fail the test instead of hanging it.
        socket.setSoTimeout(5000);
        socket.getOutputStream().write(("GET " + uri + " HTTP/1.1\r\nCookie: a=b\r\n" + headers + "\r\n")
                .getBytes(StandardCharsets.UTF_8));
        InputStream in = socket.getInputStream();
        // The head is read one byte at a time up to the blank line, so no body byte is consumed
        // early. ISO-8859-1 maps each byte to one char, so the end check sees exactly the bytes
        // read.
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) head.write(in.read());
        String[] lines = head.toString("ISO-8859-1").split("\r\n");
        for (String line : lines) {
            if (line.startsWith("Content-Length: ")) {
                byte[] buf = new byte[8192];
                // 16 is the length of "Content-Length: ". Exactly that many body bytes are read,
                // so the next answer on the same socket starts cleanly.
                for (long n = Long.parseLong(line.substring(16)); n > 0; ) {
                    // Each read is capped by both the buffer size and the bytes still due.
                    int r = in.read(buf, 0, (int) Math.min(buf.length, n));
                    body.write(buf, 0, r);
                    n -= r;
                }
            }
        }
        return lines;
    }

    /**
     * Tries up to 101 times at 100 ms apart, about 10 s, because the server may not be listening
     * yet; the last failure is rethrown.
     */
    private static Socket connect(int p) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new Socket("127.0.0.1", p);
            } catch (Exception e) {
                if (i == 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    /**
     * Matches "Name: " with exact case and returns the rest of the line, or null when the header
     * is absent.
     */
    private static String header(String[] lines, String name) {
        for (String line : lines) {
            if (line.startsWith(name + ": ")) return line.substring(name.length() + 2);
        }
        return null;
    }

    @Test
    public void rangesEndAtTheFile() throws Exception {
        byte[] file = Files.readAllBytes(small.toPath());
        String uri = "/range?path=" + URLEncoder.encode(small.getPath(), "UTF-8");
        try (Socket socket = connect(port)) {
            // Both requests use one connection. 990-2000 runs past the end and is cut to 999, and
            // -10 asks for the last 10 bytes, which in a 1000-byte file are again 990-999.
            for (String range : new String[]{"990-2000", "-10"}) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                String[] head = get(socket, uri, "Range: bytes=" + range + "\r\n", body);
                assertEquals("HTTP/1.1 206 Partial Content", head[0]);
                assertEquals("bytes 990-999/1000", header(head, "Content-Range"));
                assertArrayEquals(Arrays.copyOfRange(file, 990, 1000), body.toByteArray());
            }
        }
    }

    @Test
    public void eachAnswerKeepsItsStatus() {
        HttpResponseHeader notFound = new HttpResponseHeader(null, 404, "Not Found");
        // A second header with another status is made before the first one is encoded. The 404
        // must still come out, so the status is not shared between instances.
        new HttpResponseHeader(null, 302, "Found");
        // HttpEncode runs alone with no server; null stands in for the request context here.
        EmbeddedChannel channel = new EmbeddedChannel(new HttpEncode());
        channel.writeOutbound(notFound);
        ByteBuf out = channel.readOutbound();
        assertTrue(out.toString(StandardCharsets.UTF_8).startsWith("HTTP/1.1 404 Not Found\r\n"));
    }

    /** Where the open file's read position is (from /proc), or -1 when no handle to it is open. */
    private static long position(File file) throws Exception {
        // The canonical path is used, because the /proc fd links point at resolved paths.
        String path = file.getCanonicalPath();
        // /proc exists on Linux; where it is missing, listFiles gives null and the result is -1.
        File[] fds = new File("/proc/self/fd").listFiles();
        for (File fd : fds == null ? new File[0] : fds) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).toString().equals(path)) {
                    // The first fdinfo line holds pos: followed by the offset, so removing every
                    // non-digit leaves just that number.
                    String pos = Files.readAllLines(Paths.get("/proc/self/fdinfo/" + fd.getName())).get(0);
                    return Long.parseLong(pos.replaceAll("\\D", ""));
                }
            } catch (Exception e) {
                // closed meanwhile
            }
        }
        return -1;
    }

    @Test
    public void httpsFileIsReadAsSentThenClosed() throws Exception {
        SSLContext tls = Phone.trustingTls();
        // Waits until the HTTPS port accepts connections before the TLS handshake is tried.
        connect(httpsPort).close();
        String uri = "/file?path=" + URLEncoder.encode(big.getPath(), "UTF-8");
        try (Socket socket = tls.getSocketFactory().createSocket("127.0.0.1", httpsPort)) {
            socket.getOutputStream().write(("GET " + uri + " HTTP/1.1\r\nCookie: a=b\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            // Reads one byte to know the answer has begun, then stops reading.
            socket.getInputStream().read();
            Thread.sleep(500);
            // the client reads nothing yet: only what the connection holds is read from the file
            long read = position(big);
            // While the client holds back, less than half of the 16 MiB file, that is 8 MiB, may
            // have been read.
            assertTrue("read " + read, read >= 0 && read < big.length() / 2);
        }
        // A second connection reads the whole body, which must equal the file.
        try (Socket socket = tls.getSocketFactory().createSocket("127.0.0.1", httpsPort)) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            get(socket, uri, "", body);
            assertArrayEquals(Files.readAllBytes(big.toPath()), body.toByteArray());
        }
        // Waits until no descriptor of this process points at the file, that is until the server
        // has closed it after both connections.
        Phone.waitFor(() -> {
            try {
                return position(big) == -1;
            } catch (Exception e) {
                return false;
            }
        });
    }
}
