/*
 * Runs HttpPlayHandler behind a real HttpServer on a local port and drives its route groups with
 * raw HTTP requests, checking status codes, JSON fields, headers and file bodies. A temporary
 * folder is filled once with pictures, MP3s, a short MP4, documents and folders. Before each test
 * it is set up again as mounted storage with file access on and the media provider over it, and
 * user 1 is put back to no login and no master mode. Requests go from get, post and postJson into
 * call, which opens one socket per request, and send, which reads a single answer into a Resp.
 */
package com.ixrivex.space.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ixrivex.space.Phone;
import com.ixrivex.space.HttpPlayHandler;
import com.ixrivex.space.activity.SetupActivity;
import com.ixrivex.space.data.RM;
import com.ixrivex.space.data.table.data.DMessage;
import com.ixrivex.space.data.table.data.DPlayUser;
import com.ixrivex.space.data.table.data.DSession;
import com.ixrivex.space.data.table.data.UserMaster;
import com.ixrivex.space.service.SM;
import com.ixrivex.space.util.DateTime;
import com.ixrivex.space.util.Security;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.SSLContext;

import phone.MediaStoreProvider;

import io.netty.handler.codec.http.HttpResponseStatus;

/**
 * Every route group of HttpPlayHandler through a running HttpServer and real HTTP requests, over
 * files in the storage folder seen through the media-store stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HttpRoutesTest {
    /**
     * Static so the files made for the first test stay for the rest; R is the root's absolute
     * path, used both to build request paths and as the expected value.
     */
    private static File root;
    private static String R;
    /**
     * 0 until the first test starts the server, which then serves every later test.
     */
    private static int port;
    private static final ObjectMapper JSON = new ObjectMapper();

    /** One answer: status, raw head, body; after = bytes that came after it, closed = the server closed. */
    private static class Resp {
        int status;
        String head;
        byte[] body;
        /**
         * Text read after the body during the extra wait; it stays empty when the server sent
         * nothing more.
         */
        String after = "";
        /**
         * True when the server ended the stream within the extra wait.
         */
        boolean closed;

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JsonNode json() throws Exception {
            return JSON.readTree(body);
        }

        String header(String name) {
            for (String line : head.split("\r\n")) {
                // The name is matched without regard to case up to the colon, and the value is the
                // rest of the line, trimmed.
                if (line.toLowerCase().startsWith(name.toLowerCase() + ":")) return line.substring(name.length() + 1).trim();
            }
            return null;
        }
    }

    @Before
    public void phone() throws Exception {
        // The files are made only once. Storage, access, the provider and the activity are set
        // again before every test, because Robolectric resets shadow state between tests.
        if (root == null) {
            root = Files.createTempDirectory("storage").toFile();
            R = root.getAbsolutePath();
            makeFiles();
        }
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("emulated");
        Phone.filesAccess(true);
        MediaStoreProvider.register(root);
        Robolectric.buildActivity(SetupActivity.class).setup();
        RM.M().onStartCreateFile();
        if (port == 0) {
            port = Phone.freePort();
            // Started once; later tests reuse the running server.
            SM.playSM.getHttpServer().start(port, HttpPlayHandler.class, null);
            waitForPort(port);
        }
        // User 1 goes back to no login and no master mode, because webClientAndLoginGate and
        // accessModes turn these on.
        DPlayUser user = DPlayUser.data(1L);
        user.setNeedlogin(false);
        user.setEnableMaster(false);
    }


    /**
     * Tries up to 100 times at 100 ms apart. If the port never opens it returns anyway, and the
     * first request then fails.
     */
    private static void waitForPort(int p) throws Exception {
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", p)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }

    private static void makeFiles() throws Exception {
        // A 40×30 red bitmap, saved as a JPEG in the camera folder and as a PNG in Pictures;
        // imageRoutes checks the 40 as the width.
        Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        write("DCIM/Camera/a.jpg", jpeg(red));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        write("Pictures/p.png", png.toByteArray());
        // an MP3 of silent MPEG-1 layer III frames, once with ID3 tags and a picture
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90; frame[3] = 0x64;
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        for (int i = 0; i < 60; i++) frames.write(frame);
        write("Music/plain.mp3", frames.toByteArray());
        // The tagged file is saved as a new file from the plain one, with a title, an artist and
        // the red JPEG as its picture.
        Mp3File mp3 = new Mp3File(new File(root, "Music/plain.mp3").getPath());
        ID3v24Tag tag = new ID3v24Tag();
        tag.setTitle("Tagged");
        tag.setArtist("Artist");
        tag.setAlbumImage(jpeg(red), "image/jpeg");
        mp3.setId3v2Tag(tag);
        mp3.save(new File(root, "Music/tagged.mp3").getPath());
        new File(root, "Movies").mkdirs();
        // 25 frames of 64×48 at 25 per second, about one second of video, each frame filled with
        // one colour.
        SequenceEncoder video = SequenceEncoder.createSequenceEncoder(new File(root, "Movies/v.mp4"), 25);
        for (int n = 0; n < 25; n++) {
            Picture picture = Picture.create(64, 48, ColorSpace.RGB);
            byte[] d = picture.getPlaneData(0);
            for (int i = 0; i < d.length; i += 3) { d[i] = 127; d[i + 1] = -128; d[i + 2] = -128; }
            video.encodeNativeFrame(picture);
        }
        video.finish();
        // Four small files named as a PDF, a text file, a zip and an APK; fileRoutes expects
        // exactly these four in the Documents listing.
        write("Documents/report.pdf", "%PDF-1.4 report".getBytes());
        write("Documents/notes.txt", "notes".getBytes());
        write("Documents/pack.zip", "PK pack".getBytes());
        write("Documents/app.apk", "PK app".getBytes());
        // An empty folder, used as a paste target in fileRoutes.
        new File(root, "Work/sub").mkdirs();
    }

    private static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static void write(String path, byte[] data) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** Sends one request; waits moreMs after the answer for anything more the server sends. */
    private static Resp send(Socket socket, String request, byte[] body, int moreMs) throws Exception {
        socket.setSoTimeout(5000);
        OutputStream out = socket.getOutputStream();
        out.write(request.getBytes(StandardCharsets.UTF_8));
        if (body != null) out.write(body);
        InputStream in = socket.getInputStream();
        // The head is read byte by byte up to the blank line or the end of the stream. An empty
        // head, kept as status 0, means the server closed without answering.
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        Resp resp = new Resp();
        int b;
        while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n") && (b = in.read()) != -1) head.write(b);
        resp.head = head.toString("UTF-8");
        // The status is the second space-separated word of the status line, for example 400 from
        // HTTP/1.1 400 Bad Request.
        resp.status = resp.head.isEmpty() ? 0 : Integer.parseInt(resp.head.split(" ")[1]);
        String length = resp.header("Content-Length");
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Without Content-Length the body is read until the server closes the stream.
        long n = length == null ? Long.MAX_VALUE : Long.parseLong(length);
        while (n-- > 0 && (b = in.read()) != -1) data.write(b);
        resp.body = data.toByteArray();
        // With moreMs set, anything further is gathered until the end of the stream (closed) or
        // the timeout (still open). everyRequestGetsExactlyOneAnswer uses this to show that
        // nothing follows an answer.
        if (moreMs > 0) {
            socket.setSoTimeout(moreMs);
            ByteArrayOutputStream more = new ByteArrayOutputStream();
            try {
                while ((b = in.read()) != -1) more.write(b);
                resp.closed = true;
            } catch (SocketTimeoutException e) {
                // still open
            }
            resp.after = more.toString("UTF-8");
        }
        return resp;
    }

    /**
     * A fresh connection for each request, closed once its answer is read.
     */
    private static Resp call(String request, byte[] body, int moreMs) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return send(socket, request, body, moreMs);
        }
    }

    private static Resp get(String uri, String cookie) throws Exception {
        // A Cookie line is added only when a cookie is given; fileRoutes takes its session cookie
        // from the Set-Cookie of a cookie-less /heartbeat.
        return call("GET " + uri + " HTTP/1.1\r\nHost: phone\r\n" + (cookie == null ? "" : "Cookie: " + cookie + "\r\n") + "\r\n", null, 0);
    }

    private static Resp get(String uri) throws Exception {
        return get(uri, null);
    }

    private static Resp post(String uri, String type, byte[] body, String headers, String cookie) throws Exception {
        // Each line in headers must end in CR LF; Content-Length is the body's byte count.
        return call("POST " + uri + " HTTP/1.1\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n"
                + (headers == null ? "" : headers) + (cookie == null ? "" : "Cookie: " + cookie + "\r\n") + "\r\n", body, 0);
    }

    private static Resp postJson(String uri, String json, String cookie) throws Exception {
        return post(uri, "application/json", json.getBytes(StandardCharsets.UTF_8), null, cookie);
    }

    /**
     * The whole Set-Cookie value, such as sessionId=..., which is sent back as it is in a Cookie
     * line.
     */
    private static String cookieOf(Resp resp) {
        return resp.header("Set-Cookie");
    }

    /**
     * An absolute path under the root written as a quoted JSON string, for example "R/Work/sub"
     * with R expanded.
     */
    private static String q(String path) {
        return "\"" + R + "/" + path + "\"";
    }

    @Test
    public void everyRequestGetsExactlyOneAnswer() throws Exception {
        // a head shorter than 91 bytes is a whole request
        Resp beat = call("GET /heartbeat HTTP/1.1\r\n\r\n", null, 700);
        // after is empty, so within 700 ms nothing came after the single answer.
        assertEquals("{\"code\":0}", beat.text());
        assertEquals("", beat.after);
        Resp init = call("GET /checkInitprocess?mode=iamge HTTP/1.1\r\n\r\n", null, 700);
        // total 2 matches the two pictures made, a.jpg and p.png.
        assertEquals(2, init.json().get("total").asInt());
        assertEquals("", init.after);
        // An unknown route gets code -1 and no second answer.
        Resp unknown = call("GET /no/such/route HTTP/1.1\r\n\r\n", null, 700);
        assertEquals(-1, unknown.json().get("code").asInt());
        assertEquals("", unknown.after);
        // a missing parameter is answered with a bad request
        Resp missing = call("GET /documents/list HTTP/1.1\r\n\r\n", null, 0);
        // fileType is left out of the query, which gets this message.
        assertEquals("前端请求错误，请尝试刷新浏览器", missing.json().get("message").asText());
        // HttpResponse.sendError answers with its status and closes
        Resp error = call("GET /musics/play?id=987654 HTTP/1.1\r\n\r\n", null, 700);
        // An unknown music id makes the route fail with 400, and the server then closes the
        // connection.
        assertEquals(400, error.status);
        assertTrue(error.closed);
    }

    @Test
    public void webClientAndLoginGate() throws Exception {
        // Login is off, so the index page itself is served and refers to the navigation script.
        assertTrue(get("/").text().contains("js/left-nav-module.js"));
        String nav = get("/js/left-nav-module.js").text();
        // Every tab name in RM.tabs appears quoted in the script.
        for (String tab : RM.tabs) assertTrue(tab, nav.contains("'" + tab + "'"));
        Resp png = get("/static/images/music.png");
        assertNotNull(BitmapFactory.decodeByteArray(png.body, 0, png.body.length));
        // A missing static file is answered with JSON code -1.
        assertEquals(-1, get("/js/none.js").json().get("code").asInt());

        DPlayUser user = DPlayUser.data(1L);
        // Once login is required, the index serves the sign-in page, and routes without a session
        // cookie are refused and closed.
        user.setNeedlogin(true);
        assertTrue(get("/").text().contains("/signin?password="));
        Resp refused = call("GET /userConfig HTTP/1.1\r\n\r\n", null, 700);
        assertEquals("APP已开启登录密码，请先登录", refused.json().get("message").asText());
        assertTrue(refused.closed);
        assertEquals(-1, get("/checkNeedLogin").json().get("code").asInt());
        assertEquals(-1, get("/signin?password=wrong").json().get("code").asInt());

        // The stored password is what sign-in checks, and its Set-Cookie carries the new session.
        Resp signin = get("/signin?password=" + user.getPassword());
        assertEquals(0, signin.json().get("code").asInt());
        String cookie = cookieOf(signin);
        assertEquals(0, get("/checkNeedLogin", cookie).json().get("code").asInt());
        assertTrue(get("/userConfig", cookie).json().has("rootPath"));
        assertTrue(get("/", cookie).text().contains("left-nav"));

        // an expired session is refused, as is one signed out
        DSession.data(cookie.substring("sessionId=".length())).setExpire(DateTime.time() - 1);
        // The session id is the cookie text after sessionId=, and its expiry is set one second in
        // the past.
        assertEquals(-1, get("/userConfig", cookie).json().get("code").asInt());
        // A new session is made here so the sign-out below has one of its own.
        cookie = cookieOf(get("/signin?password=" + user.getPassword()));
        assertEquals(0, get("/sigout", cookie).json().get("code").asInt());
        // the session goes just after the answer
        String signedOut = cookie.substring("sessionId=".length());
        Phone.waitFor(() -> DSession.data(signedOut) == null);
        assertEquals(-1, get("/userConfig", cookie).json().get("code").asInt());
    }

    @Test
    public void accessModes() throws Exception {
        DPlayUser user = DPlayUser.data(1L);
        UserMaster master = user.getUserMaster();
        user.setEnableMaster(true);
        master.setAskIpList(new ArrayList<>(Collections.singletonList("127.0.0.1")));
        assertTrue(get("/userConfig").json().has("rootPath"));
        assertTrue(get("/js/left-nav-module.js").text().contains("'照片'"));
        get("/images/list");
        get("/videos/list");

        master.setAskIpList(new ArrayList<>(Arrays.asList("10.0.0.9", "127.0.0.1")));
        master.setEnableGuest(false);
        Resp refused = call("GET /userConfig HTTP/1.1\r\n\r\n", null, 700);
        assertEquals("APP已开启主人模式，未授权IP禁止访问", refused.json().get("message").asText());
        assertTrue(refused.closed);

        // With guests allowed, the same client is served as a guest: a reduced nav that carries
        // guestPath, and paths moved into the guest folder.
        master.setEnableGuest(true);
        assertFalse(get("/js/left-nav-module.js").text().contains("'照片'"));
        assertTrue(get("/js/left-nav-module.js").text().contains("guestPath"));
        String guest = R + RM.GuestFolder;
        // Asking for the storage root lists the guest folder instead, R plus RM.GuestFolder.
        assertEquals(guest, get("/path?path=" + enc(R)).json().get("absoultePath").asText());
        assertEquals(RM.ObserverEvent.MySpace.ordinal(), get("/defaultTab").json().get("tab").asInt());
        // For a guest the image list sends no body and closes the connection.
        Resp list = call("GET /images/list HTTP/1.1\r\n\r\n", null, 700);
        assertEquals(0, list.body.length);
        assertTrue(list.closed);
        // Folder creation follows the guest's flag and works only inside the guest folder; Work/g2
        // is refused even with the flag on.
        master.getUserGuest().setEnableCreateFolder(false);
        assertEquals(-1, get("/newFolder?path=" + enc(guest) + "&folderName=g1").json().get("code").asInt());
        master.getUserGuest().setEnableCreateFolder(true);
        assertEquals(0, get("/newFolder?path=" + enc(guest) + "&folderName=g1").json().get("code").asInt());
        assertTrue(new File(guest, "g1").isDirectory());
        assertEquals(-1, get("/newFolder?path=" + enc(R + "/Work") + "&folderName=g2").json().get("code").asInt());
        assertFalse(new File(root, "Work/g2").exists());

        // a guest reads, deletes and uploads inside the guest folder only, as far as allowed
        assertEquals(-1, get("/files/file?path=" + enc(R + "/Documents/report.pdf")).json().get("code").asInt());
        // Media routes refuse a guest with 400, while /files/file just above answers with code -1.
        assertEquals(400, call("GET /musics/playInline?path=" + enc(R + "/Music/tagged.mp3") + " HTTP/1.1\r\n\r\n", null, 0).status);
        assertEquals(400, call("GET /images/fullimage?path=" + enc(R + "/Pictures/p.png") + " HTTP/1.1\r\n\r\n", null, 0).status);
        assertEquals(400, call("GET /videos/play?path=" + enc(R + "/Movies/v.mp4") + " HTTP/1.1\r\n\r\n", null, 0).status);
        // Kept outside the guest folder, to show that a guest cannot delete it even when deletion
        // is allowed.
        write("Work/keep.txt", "keep".getBytes());
        master.getUserGuest().setEnableDeleteFile(false);
        assertEquals(-1, postJson("/files/deleteFile", "{\"paths\":[\"" + guest + "/g1\"]}", null).json().get("code").asInt());
        master.getUserGuest().setEnableDeleteFile(true);
        assertEquals(-1, postJson("/files/deleteFile", "{\"paths\":[" + q("Work/keep.txt") + "]}", null).json().get("code").asInt());
        assertTrue(new File(root, "Work/keep.txt").exists());
        assertEquals(0, postJson("/files/deleteFile", "{\"paths\":[\"" + guest + "/g1\"]}", null).json().get("code").asInt());
        assertFalse(new File(guest, "g1").exists());
        master.getUserGuest().setEnableUpload(true);
        // With no path header the upload lands in the guest folder.
        assertEquals(0, post("/upload", "application/octet-stream", "g".getBytes(), "fname: g.txt\r\n", null).json().get("code").asInt());
        assertTrue(new File(guest, "g.txt").exists());
        // A path header outside the guest folder is refused, and nothing is written there.
        assertEquals(-1, post("/upload", "application/octet-stream", "g".getBytes(), "fname: g.txt\r\npath: " + enc(R + "/Work") + "\r\n", null)
                .json().get("code").asInt());
        assertFalse(new File(root, "Work/g.txt").exists());
    }

    @Test
    public void configRoutes() throws Exception {
        JsonNode config = get("/userConfig").json();
        assertEquals(R, config.get("rootPath").asText());
        // The plain HTTP server reports http; httpsAnswers checks the https case.
        assertEquals("http", config.get("clientproto").asText());
        assertEquals(R + RM.UserFolder, config.get("uploadPath").asText());
        // Equals the loopback address the test connects from.
        assertEquals("127.0.0.1", get("/setupinfo").json().get("pcAddress").asText());
        // false because phone() turned master mode off.
        assertFalse(get("/setupedit").json().get("enableMaster").asBoolean());
        assertFalse(get("/checkUseAuth").json().get("enable").asBoolean());
        assertEquals(0, get("/checkExtSdcard").json().get("sdcardDTOList").size());
        assertEquals(1, get("/getSortConfig").json().get("id").asInt());

        get("/currentTab?curTabIndex=4");
        // The tab stored by /currentTab is what /defaultTab returns.
        assertEquals(4, get("/defaultTab").json().get("tab").asInt());
        assertEquals(3, get("/noviceStep?step=3").json().get("step").asInt());
        // The step set by /noviceStep shows up in userConfig as currNoviceStep, and /noviceReset
        // puts it back to 0.
        assertEquals(3, get("/userConfig").json().get("currNoviceStep").asInt());
        assertEquals(0, get("/noviceReset").json().get("step").asInt());

        // %2C decodes to commas, so the zip types become zip,rar,tar; the reset that follows gives
        // zip,rar,7z.
        byte[] form = "fileType=zip&types=zip%2Crar%2Ctar".getBytes();
        Resp set = post("/setfilerfiletype", "application/x-www-form-urlencoded", form, null, null);
        assertEquals("zip,rar,tar", set.json().get("zipTypes").asText());
        Resp reset = post("/resetfilerfiletype", "application/x-www-form-urlencoded", "fileType=zip".getBytes(), null, null);
        assertEquals("zip,rar,7z", reset.json().get("zipTypes").asText());
        // The unknown file type x is refused.
        assertEquals(-1, post("/setfilerfiletype", "application/x-www-form-urlencoded", "fileType=x".getBytes(), null, null)
                .json().get("code").asInt());

        assertEquals(0, get("/checkOpenExternalStoragePerm").json().get("code").asInt());
        // With file access off, both the check and a folder listing answer -4. phone() calls
        // filesAccess(true) again before the next test.
        Phone.filesAccess(false);
        assertEquals(-4, get("/checkOpenExternalStoragePerm").json().get("code").asInt());
        assertEquals(-4, get("/path?path=" + enc(R)).json().get("code").asInt());
        assertEquals("请在手机上确认授权", get("/openExternalStoragePerm").json().get("message").asText());
    }

    @Test
    public void fileRoutes() throws Exception {
        // Documents holds the four files made in makeFiles.
        JsonNode listing = get("/path?path=" + enc(R + "/Documents") + "&sortBy=0").json();
        assertEquals(4, listing.get("children").size());
        assertEquals(-1, get("/path?path=" + enc(R + "/none")).json().get("code").asInt());
        assertEquals("application/pdf", get("/files/getInfo?path=" + enc(R + "/Documents/report.pdf"))
                .json().get("fileEntity").get("mineType").asText());
        assertEquals(-1, get("/files/getInfo?path=" + enc(R + "/none.pdf")).json().get("code").asInt());

        assertEquals(0, get("/newFolder?path=" + enc(R + "/Work") + "&folderName=made").json().get("code").asInt());
        // Making the same folder a second time fails.
        assertEquals(-1, get("/newFolder?path=" + enc(R + "/Work") + "&folderName=made").json().get("code").asInt());
        // Renames Work/made to renamed within the same folder, and a missing source is refused.
        assertEquals(0, postJson("/files/doEdit", "{\"path\":" + q("Work/made") + ",\"newfilename\":\"renamed\"}", null)
                .json().get("code").asInt());
        assertTrue(new File(root, "Work/renamed").isDirectory());
        assertEquals(-1, postJson("/files/doEdit", "{\"path\":" + q("Work/none") + ",\"newfilename\":\"x\"}", null)
                .json().get("code").asInt());

        // copy then move, remembered per session
        String cookie = cookieOf(get("/heartbeat"));
        // checkPaste gives 0 until something is copied in this session and 1 afterwards.
        assertEquals(0, get("/files/checkPaste", cookie).json().get("code").asInt());
        postJson("/files/doCopy", "{\"optType\":1,\"paths\":[" + q("Documents/notes.txt") + "]}", cookie);
        assertEquals(1, get("/files/checkPaste", cookie).json().get("code").asInt());
        // optType 1 is a copy, so the source stays in place after the paste.
        assertEquals(0, postJson("/files/doPaste", "{\"path\":" + q("Work/renamed") + "}", cookie).json().get("code").asInt());
        assertTrue(new File(root, "Documents/notes.txt").exists());
        // optType 2 is a cut: after the paste the source is gone and the file is in Work/sub.
        postJson("/files/doCopy", "{\"optType\":2,\"paths\":[" + q("Work/renamed/notes.txt") + "]}", cookie);
        postJson("/files/doPaste", "{\"path\":" + q("Work/sub") + "}", cookie);
        assertFalse(new File(root, "Work/renamed/notes.txt").exists());
        assertEquals("notes", new String(Files.readAllBytes(new File(root, "Work/sub/notes.txt").toPath())));
        // Pasting the same cut again fails.
        assertEquals(-1, postJson("/files/doPaste", "{\"path\":" + q("Work/sub") + "}", cookie).json().get("code").asInt());
        // a cut folder moves
        write("Work/cut/c.txt", "c".getBytes());
        // A whole folder that is cut moves with its file inside.
        postJson("/files/doCopy", "{\"optType\":2,\"paths\":[" + q("Work/cut") + "]}", cookie);
        postJson("/files/doPaste", "{\"path\":" + q("Work/renamed") + "}", cookie);
        assertFalse(new File(root, "Work/cut").exists());
        assertTrue(new File(root, "Work/renamed/cut/c.txt").exists());

        // Served inline under its file name by default; onlydownload=true turns this into an
        // attachment.
        Resp inline = get("/files/file?path=" + enc(R + "/Documents/report.pdf"));
        assertEquals("inline;filename=report.pdf", inline.header("Content-Disposition"));
        assertEquals("%PDF-1.4 report", inline.text());
        assertTrue(get("/files/file?path=" + enc(R + "/Documents/report.pdf") + "&onlydownload=true")
                .header("Content-Disposition").startsWith("attachment"));
        assertEquals(-1, get("/files/file?path=" + enc(R + "/none.pdf")).json().get("code").asInt());
        // & + = % in a name arrive whole: the query is split before it is decoded
        write("Work/T&J+1=%.txt", "tj".getBytes());
        // enc escapes & + = and %, and the file is still found by its full name.
        assertEquals("tj", get("/files/file?path=" + enc(R + "/Work/T&J+1=%.txt")).text());
        assertEquals("T&J+1=%.txt", get("/files/getInfo?path=" + enc(R + "/Work/T&J+1=%.txt"))
                .json().get("fileEntity").get("fileName").asText());
        new File(root, "Work/T&J+1=%.txt").delete();

        String two = "[" + q("Documents/report.pdf") + "," + q("Work/sub/notes.txt") + "]";
        // A single path needs no packing, so downloadPath is the file itself; two paths give a
        // .zip.
        assertEquals(R + "/Documents/report.pdf", postJson("/files/download", "{\"paths\":[" + q("Documents/report.pdf") + "]}", null)
                .json().get("downloadPath").asText());
        assertTrue(postJson("/files/download", "{\"paths\":" + two + "}", null).json().get("downloadPath").asText().endsWith(".zip"));
        // The zip is fetched by id, the MD5 of the absolute paths joined by a comma in request
        // order. Its entries keep that order and use bare file names.
        Resp zip = get("/files/download?id=" + Security.MD5(R + "/Documents/report.pdf," + R + "/Work/sub/notes.txt"));
        ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip.body));
        assertEquals("report.pdf", entries.getNextEntry().getName());
        assertEquals("notes.txt", entries.getNextEntry().getName());
        // An unknown id gets 400.
        assertEquals(HttpResponseStatus.BAD_REQUEST.code(), call("GET /files/download?id=none HTTP/1.1\r\n\r\n", null, 0).status);
        // a folder among the items is packed with its files
        postJson("/files/download", "{\"paths\":[" + q("Documents/report.pdf") + "," + q("Work/sub") + "]}", null);
        entries = new ZipInputStream(new ByteArrayInputStream(
                get("/files/download?id=" + Security.MD5(R + "/Documents/report.pdf," + R + "/Work/sub")).body));
        List<String> names = new ArrayList<>();
        for (ZipEntry entry; (entry = entries.getNextEntry()) != null; ) names.add(entry.getName());
        // A folder gives a directory entry sub/ followed by its files below it.
        assertEquals(Arrays.asList("report.pdf", "sub/", "sub/notes.txt"), names);

        // nothing outside the storage folder is written or deleted
        File outside = Files.createTempDirectory("outside").toFile();
        Files.write(new File(outside, "o.txt").toPath(), "o".getBytes());
        // A file in another temporary folder, outside the storage root, is refused both for
        // deletion and as an upload target.
        assertEquals(-1, postJson("/files/deleteFile", "{\"paths\":[\"" + outside + "/o.txt\"]}", null).json().get("code").asInt());
        assertTrue(new File(outside, "o.txt").exists());
        assertEquals(-1, post("/upload", "application/octet-stream", "u".getBytes(), "fname: u.txt\r\npath: " + enc(outside.getPath()) + "\r\n", null)
                .json().get("code").asInt());
        assertFalse(new File(outside, "u.txt").exists());

        // The URL-encoded fname decodes to a non-ASCII name with a space; with no path header the
        // file lands in RM.UserFolder.
        Resp upload = post("/upload", "application/octet-stream", "uploaded".getBytes(), "fname: " + enc("上传 1.txt") + "\r\n", null);
        assertEquals(0, upload.json().get("code").asInt());
        File landed = new File(root, RM.UserFolder + "/上传 1.txt");
        assertEquals("uploaded", new String(Files.readAllBytes(landed.toPath())));
        // The upload is the first entry listed on page 1.
        assertEquals(landed.getPath(), get("/uploads/files?page=1&limit=10").json().get("datas").get(0).get("absoultePath").asText());
        // Once the upload has finished, nothing is counted as being received.
        assertEquals(0, get("/files/uploading").json().get("receivced").asInt());

        // Deletes the folder together with its contents, including the moved cut/c.txt; a missing
        // path is refused.
        assertEquals(0, postJson("/files/deleteFile", "{\"paths\":[" + q("Work/renamed") + "]}", null).json().get("code").asInt());
        assertFalse(new File(root, "Work/renamed").exists());
        assertEquals(-1, postJson("/files/deleteFile", "{\"paths\":[" + q("Work/none") + "]}", null).json().get("code").asInt());
    }

    @Test
    public void imageRoutes() throws Exception {
        String jpg = R + "/DCIM/Camera/a.jpg";
        // groupBy=3 puts both pictures in one section.
        JsonNode list = get("/images/list?groupBy=3").json();
        assertEquals(2, list.get("children").size());
        assertEquals(1, list.get("sectionCount").asInt());
        // onlyCamera keeps only the picture under DCIM/Camera.
        JsonNode camera = get("/images/list?onlyCamera=true").json();
        assertEquals(1, camera.get("children").size());
        assertEquals(jpg, camera.get("children").get(0).get("absoultePath").asText());
        // Two folders hold pictures: DCIM/Camera and Pictures.
        assertEquals(2, get("/images/folders").json().get("folders").size());

        // The thumbnail of the 40×30 picture is square.
        Resp thumb = get("/images/thumbnail?path=" + enc(jpg));
        Bitmap square = BitmapFactory.decodeByteArray(thumb.body, 0, thumb.body.length);
        assertEquals(square.getWidth(), square.getHeight());
        // A lookup by path gives the id, and a lookup by that id gives the same record, 40 wide;
        // an unknown id gets 400.
        long id = get("/images/infos?path=" + enc(jpg)).json().get("data").get("id").asLong();
        assertEquals(40, get("/images/infos?id=" + id).json().get("data").get("width").asInt());
        assertEquals(400, call("GET /images/infos?id=987654 HTTP/1.1\r\n\r\n", null, 0).status);

        byte[] png = Files.readAllBytes(new File(root, "Pictures/p.png").toPath());
        // The full image is the PNG file byte for byte, and download=true sends it as an
        // attachment.
        assertArrayEquals(png, get("/images/fullimage?path=" + enc(R + "/Pictures/p.png")).body);
        assertEquals("attachment;filename=p.png",
                get("/images/fullimage?path=" + enc(R + "/Pictures/p.png") + "&download=true").header("Content-Disposition"));
    }

    @Test
    public void musicRoutesAndRanges() throws Exception {
        // sortBy=4 with sortOrder=1 lists both MP3s. Their order is not assumed, so the tagged one
        // is picked by its artist.
        JsonNode byArtist = get("/musics/list?sortBy=4&sortOrder=1").json().get("children");
        assertEquals(2, byArtist.size());
        JsonNode tagged = byArtist.get(0).path("Artist").asText().equals("Artist") ? byArtist.get(0) : byArtist.get(1);
        JsonNode plain = tagged == byArtist.get(0) ? byArtist.get(1) : byArtist.get(0);
        assertEquals("Tagged", tagged.get("Title2").asText());
        long id = tagged.get("id").asLong();
        assertEquals("Tagged", get("/musics/infos?id=" + id).json().get("data").get("Title2").asText());

        // The embedded album picture comes back as a JPEG.
        Resp picture = get("/musics/thumbnail?id=" + id);
        assertEquals("image/jpeg", picture.header("Content-Type"));
        assertNotNull(BitmapFactory.decodeByteArray(picture.body, 0, picture.body.length));
        // A file without a picture and an unknown id both get the bytes of the static placeholder.
        byte[] placeholder = get("/static/images/music.png").body;
        assertArrayEquals(placeholder, get("/musics/thumbnail?id=" + plain.get("id").asLong()).body);
        assertArrayEquals(placeholder, get("/musics/thumbnail?id=987654").body);

        byte[] file = Files.readAllBytes(new File(root, "Music/tagged.mp3").toPath());
        String play = "GET /musics/play?id=" + id + " HTTP/1.1\r\n";
        // bytes=10-19 covers 10 bytes, offsets 10 through 19 inclusive.
        Resp part = call(play + "Range: bytes=10-19\r\n\r\n", null, 0);
        assertEquals(206, part.status);
        assertEquals("bytes 10-19/" + file.length, part.header("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(file, 10, 20), part.body);
        // An open range starting at length-5 returns the last 5 bytes, and no Range header returns
        // the whole file.
        Resp tail = call(play + "Range: bytes=" + (file.length - 5) + "-\r\n\r\n", null, 0);
        assertArrayEquals(Arrays.copyOfRange(file, file.length - 5, file.length), tail.body);
        assertArrayEquals(file, call(play + "\r\n", null, 0).body);
        // A start equal to the length lies past the last byte at length-1, so 416; a non-numeric
        // start gives 400.
        assertEquals(416, call(play + "Range: bytes=" + file.length + "-\r\n\r\n", null, 0).status);
        assertEquals(400, call(play + "Range: bytes=x-1\r\n\r\n", null, 0).status);

        Resp inline = get("/musics/playInline?path=" + enc(R + "/Music/tagged.mp3"));
        assertEquals("audio/mpeg", inline.header("Content-Type"));
        assertArrayEquals(file, inline.body);
        // A path outside the storage root is refused with 400.
        assertEquals(400, call("GET /musics/playInline?path=%2Fetc%2Fx.mp3 HTTP/1.1\r\n\r\n", null, 0).status);
    }

    @Test
    public void videoRoutes() throws Exception {
        String mp4 = R + "/Movies/v.mp4";
        // groupBy=1 lists the single MP4, and its folder is Movies.
        JsonNode list = get("/videos/list?groupBy=1").json();
        assertEquals(mp4, list.get("children").get(0).get("absoultePath").asText());
        assertEquals("Movies", get("/videos/folders").json().get("folders").get(0).get("folderName").asText());
        long id = list.get("itemIds").get(0).asLong();
        // The clip of about one second made in makeFiles has a positive duration; an unknown id
        // gets 400.
        assertTrue(get("/videos/infos?id=" + id).json().get("data").get("duration").asLong() > 0);
        assertEquals(400, call("GET /videos/infos?id=987654 HTTP/1.1\r\n\r\n", null, 0).status);

        Resp thumb = get("/videos/thumbnail?id=" + id);
        assertEquals("image/jpeg", thumb.header("Content-Type"));
        assertNotNull(BitmapFactory.decodeByteArray(thumb.body, 0, thumb.body.length));

        byte[] file = Files.readAllBytes(new File(mp4).toPath());
        // bytes=0-99 gives the first 100 bytes.
        Resp part = call("GET /videos/play?id=" + id + " HTTP/1.1\r\nRange: bytes=0-99\r\n\r\n", null, 0);
        assertEquals(206, part.status);
        assertArrayEquals(Arrays.copyOfRange(file, 0, 100), part.body);
    }

    @Test
    public void searchDocumentsSharesAndMessages() throws Exception {
        // Among the files made, only report.pdf matches report.
        JsonNode found = get("/play/search?filename=report").json().get("children");
        assertEquals(1, found.size());
        assertEquals("report.pdf", found.get(0).get("fileName").asText());
        // Each fileType gives the matching document: zip gives pack.zip, apk gives app.apk, and
        // document includes the PDF.
        assertEquals("pack.zip", get("/documents/list?fileType=zip").json().get("children").get(0).get("fileName").asText());
        assertEquals("app.apk", get("/documents/list?fileType=apk").json().get("children").get(0).get("fileName").asText());
        assertTrue(get("/documents/list?fileType=document").json().get("children").toString().contains("report.pdf"));

        // A folder and a missing file cannot be shared. One existing file can, and deleting it by
        // its id empties the list again.
        assertEquals(-1, postJson("/shares/add", "{\"paths\":[" + q("Documents") + "]}", null).json().get("code").asInt());
        assertEquals(-1, postJson("/shares/add", "{\"paths\":[" + q("none.pdf") + "]}", null).json().get("code").asInt());
        assertEquals(0, postJson("/shares/add", "{\"paths\":[" + q("Documents/report.pdf") + "]}", null).json().get("code").asInt());
        JsonNode shared = get("/shares/filelist").json().get("children");
        assertEquals(1, shared.size());
        postJson("/shares/delete", "{\"ids\":[" + shared.get(0).get("id").asLong() + "]}", null);
        assertEquals(0, get("/shares/filelist").json().get("children").size());
        assertEquals(0, get("/shares/userlist").json().get("code").asInt());

        DPlayUser user = DPlayUser.data(1L);
        // Enabled before the QR code is requested. The code is read back with ZXing and must hold
        // an http URL with a numeric IPv4 address, the user's port and the unencoded file path.
        user.setEnable(true);
        Resp qr = get("/shares/createShareQR?path=" + enc(R + "/Documents/report.pdf"));
        Bitmap image = BitmapFactory.decodeByteArray(qr.body, 0, qr.body.length);
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        String url = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
        assertTrue(url, url.matches("http://[0-9.]+:" + user.getPort() + "/files/file\\?path=" + R + "/Documents/report.pdf"));

        assertTrue(get("/messages/contacts").text().startsWith("["));
        // A message put straight into DMessage.data() with a fresh id appears last in the list.
        DMessage message = new DMessage();
        message.setId(RM.M().createID(DMessage.class));
        message.setMessage("hello phone");
        message.setCreateTime(DateTime.time());
        DMessage.data().put(message.getId(), message);
        JsonNode messages = get("/messages/list").json().get("datas");
        assertEquals("hello phone", messages.get(messages.size() - 1).get("message").asText());
    }

    @Test
    public void httpsAnswers() throws Exception {
        java.security.Security.addProvider(new BouncyCastleProvider());
        // A separate HTTPS server on its own free port, started by this test.
        int httpsPort = Phone.freePort();
        SM.playSM.getHttpsServer().start(httpsPort, HttpPlayHandler.class, null);
        waitForPort(httpsPort);
        SSLContext tls = Phone.trustingTls();
        // All four requests share one TLS connection, so each answer has to end exactly at its
        // Content-Length.
        try (Socket socket = tls.getSocketFactory().createSocket("127.0.0.1", httpsPort)) {
            assertEquals("{\"code\":0}", send(socket, "GET /heartbeat HTTP/1.1\r\n\r\n", null, 0).text());
            assertEquals("https", send(socket, "GET /userConfig HTTP/1.1\r\n\r\n", null, 0).json().get("clientproto").asText());
            Resp file = send(socket, "GET /files/file?path=" + enc(R + "/Documents/report.pdf") + " HTTP/1.1\r\n\r\n", null, 0);
            assertEquals("%PDF-1.4 report", file.text());
            // The error answer comes last because, as everyRequestGetsExactlyOneAnswer shows, the
            // server closes the connection after it.
            assertEquals(400, send(socket, "GET /musics/play?id=987654 HTTP/1.1\r\n\r\n", null, 0).status);
        }
    }
}
