/*
 * Feeds raw request bytes to HttpDecode inside a Netty EmbeddedChannel and checks the HttpRequest
 * it emits. The checks cover method and URI, headers, typed query values, and bodies sent as form
 * data, JSON, octet-stream and multipart, including requests split across several packets.
 * Uploaded bodies appear as file paths in postFiles, and the tests read those files back to
 * compare bytes. The last test attaches an upload callback, cuts the upload short by closing the
 * channel, and checks that progress reports stop.
 */
package com.ixrivex.space.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.ixrivex.space.httpserver.HttpDecode;
import com.ixrivex.space.httpserver.HttpRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

/** HttpDecode turning request bytes into HttpRequest: heads, query values and the body kinds. */
@RunWith(RobolectricTestRunner.class)
public class HttpDecodeTest {

    @Before
    public void mountStorage() {
        // bodies are written to temp files in the upload folder of the storage
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Each array is written as its own inbound buffer, as if it came in a separate read.
     * readInbound then returns the first decoded request, or null if the bytes never made a
     * complete one.
     */
    private static HttpRequest decode(byte[]... packets) {
        EmbeddedChannel channel = new EmbeddedChannel(new HttpDecode<>(HttpRequest.class));
        for (byte[] packet : packets) {
            channel.writeInbound(Unpooled.wrappedBuffer(packet));
        }
        return channel.readInbound();
    }

    /**
     * Content-Length is the body's byte count and the head is encoded as UTF-8, so non-ASCII
     * bodies still declare the right length.
     */
    private static byte[] post(String type, byte[] body) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("POST /x HTTP/1.1\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        out.write(body);
        return out.toByteArray();
    }

    @Test
    public void shortHeadsAndSplitPacketsMakeOneRequest() {
        // A head with no header lines at all still decodes to one request.
        HttpRequest request = decode("GET /heartbeat HTTP/1.1\r\n\r\n".getBytes());
        assertEquals("GET", request.method);
        assertEquals("/heartbeat", request.uri);

        // The head is cut inside the Content-Length name and the body inside the JSON. {"path": is
        // 8 bytes and "/a/b"} is 7, which matches Content-Length 15.
        request = decode("POST /files/doEdit HTTP/1.1\r\nContent-Type: application/json\r\nConte".getBytes(),
                "nt-Length: 15\r\n\r\n{\"path\":".getBytes(), "\"/a/b\"}".getBytes());
        assertEquals("/a/b", request.postParams.get("path"));
    }

    @Test
    public void queryValuesAreTyped() {
        // 9999999999 is above the int maximum of 2147483647, so it comes back as a Long, while 2
        // stays an Integer. The paths value is a URL-encoded JSON array that decodes to a list.
        HttpRequest request = decode(("GET /path?sortBy=2&size=9999999999&showHiddenFiles=true&path=%2Fa%20b"
                + "&paths=%5B%22x%22%2C%22y%22%5D HTTP/1.1\r\nHost: h\r\n\r\n").getBytes());
        assertEquals(2, request.getParams.get("sortBy"));
        assertEquals(9999999999L, request.getParams.get("size"));
        assertEquals(true, request.getParams.get("showHiddenFiles"));
        assertEquals("/a b", request.getParams.get("path"));
        assertEquals(Arrays.asList("x", "y"), request.getParams.get("paths"));
        assertEquals("h", request.headers.get("Host"));
    }

    @Test
    public void atSignsAndDotsInTheUri() {
        // An @ and dots inside a query value are kept as they are.
        assertEquals("a@b.c", decode("GET /play/search?filename=a@b.c HTTP/1.1\r\n\r\n".getBytes()).getParams.get("filename"));
        // the file name is the last path segment
        assertEquals("readme.txt", decode("GET /docs/readme.txt HTTP/1.1\r\n\r\n".getBytes()).filename);
        // A dot in an earlier path segment does not count: the last segment here is list, so
        // filename is empty.
        assertEquals("", decode("GET /a.b/list HTTP/1.1\r\n\r\n".getBytes()).filename);
    }

    @Test
    public void formJsonAndOctetStreamBodies() throws Exception {
        // %2C decodes to a comma, and optType=2 is typed as the number 2, as query values are.
        HttpRequest form = decode(post("application/x-www-form-urlencoded",
                "fileType=zip&types=zip%2Crar&optType=2".getBytes()));
        assertEquals("zip", form.postParams.get("fileType"));
        assertEquals("zip,rar", form.postParams.get("types"));
        assertEquals(2, form.postParams.get("optType"));

        // A charset parameter after the media type still selects JSON parsing.
        HttpRequest json = decode(post("application/json; charset=UTF-8",
                "{\"optType\":1,\"paths\":[\"/a\",\"/b\"]}".getBytes()));
        assertEquals(1, json.postParams.get("optType"));
        assertEquals(Arrays.asList("/a", "/b"), json.postParams.get("paths"));
        // header names in lower case
        HttpRequest lower = decode(("POST /x HTTP/1.1\r\ncontent-type: application/json\r\ncontent-length: 13\r\n\r\n"
                + "{\"optType\":3}").getBytes());
        // {"optType":3} is 13 bytes, which is the declared content-length.
        assertEquals(3, lower.postParams.get("optType"));
        // Header names sent in lower case are looked up under their capitalised form.
        assertEquals("application/json", lower.headers.get("Content-Type"));

        // The body holds CR LF CR LF and a 0xff byte, so it must be copied as raw bytes, not split
        // at a blank line or read as text.
        byte[] body = {0, 13, 10, 13, 10, (byte) 0xff, 42};
        HttpRequest octet = decode(post("application/octet-stream", body));
        assertArrayEquals(body, Files.readAllBytes(Paths.get(octet.postFiles.get("userfile"))));
    }

    @Test
    public void multipartFieldsAndFiles() throws Exception {
        // File bytes that contain CR LF CR LF and two dashes, so the part may end only at the full
        // boundary line.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 13, 10, '-', '-', 0};
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Two fields share the name paths, and one of them has a non-ASCII UTF-8 value; the file
        // part carries its own Content-Type line.
        body.write(("--b0undary\r\nContent-Disposition: form-data; name=\"paths\"\r\n\r\n/s/a.txt\r\n"
                + "--b0undary\r\nContent-Disposition: form-data; name=\"paths\"\r\n\r\n/s/文件.txt\r\n"
                + "--b0undary\r\nContent-Disposition: form-data; name=\"userfile\"; filename=\"p.png\"\r\n"
                + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(png);
        // The CR LF before the closing boundary belongs to the delimiter, not to the file, as the
        // exact byte comparison below requires.
        body.write("\r\n--b0undary--\r\n".getBytes());

        HttpRequest request = decode(post("multipart/form-data; boundary=b0undary", body.toByteArray()));
        // Repeated field names are gathered into one list, in the order they were sent.
        assertEquals(Arrays.asList("/s/a.txt", "/s/文件.txt"), request.postParams.get("paths"));
        assertNotNull(request.postFiles.get("userfile"));
        assertArrayEquals(png, Files.readAllBytes(Paths.get(request.postFiles.get("userfile"))));
    }

    @Test
    public void cutUploadStopsItsProgressReports() throws Exception {
        // The decoder is made directly so its upload callback can be set before it joins the
        // channel.
        HttpDecode<HttpRequest> decoder = new HttpDecode<>(HttpRequest.class);
        AtomicInteger reports = new AtomicInteger();
        decoder.setUploadcallback(progress -> reports.incrementAndGet());
        EmbeddedChannel channel = new EmbeddedChannel(decoder);
        // Declares 5,000,000 bytes but sends only a few, so the upload stays unfinished.
        channel.writeInbound(Unpooled.wrappedBuffer(("POST /upload HTTP/1.1\r\nfname: big.bin\r\n"
                + "Content-Type: application/octet-stream\r\nContent-Length: 5000000\r\n\r\nfirst bytes").getBytes()));
        // Polls up to 50 times at 50 ms, about 2.5 s, for a first report.
        for (int i = 0; i < 50 && reports.get() == 0; i++) Thread.sleep(50);
        assertTrue(reports.get() > 0);
        channel.close();
        // Lets reports already under way finish before the count is taken.
        Thread.sleep(200);
        int atClose = reports.get();
        Thread.sleep(1500);
        // No further report may arrive during the 1.5 s after the channel was closed.
        assertEquals(atClose, reports.get());
    }
}
