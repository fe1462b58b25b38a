/*
 * Exercises the server in two ways. The first test boots MyActivity under Robolectric, runs
 * WebSocketServer on a free port on a daemon thread, and talks to it through the JDK's WebSocket
 * client. That client's listener queues each complete text message in answers, and sendRaw takes
 * exactly one answer per command, so commands and answers have to stay paired. The second test
 * feeds hand-built bytes to WsDecode alone on an EmbeddedChannel.
 */
package com.ixrivex.space.ws;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.ixrivex.space.Phone;
import com.ixrivex.space.R;
import com.ixrivex.space.activity.MyActivity;
import com.ixrivex.space.data.table.data.DMessage;
import com.ixrivex.space.fragment.TextMessageCardFragment;
import com.ixrivex.space.udpserver.UdpSendReceive;
import com.ixrivex.space.websocket.WebSocketServer;
import com.ixrivex.space.websocket.WsDecode;
import com.ixrivex.space.websocket.WsRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

/** The WebSocket server and the frame decoder it rests on. */
@RunWith(RobolectricTestRunner.class)
public class WebSocketTest {
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

    @Test
    public void commandsAreAnsweredAndAPushReachesTheTab() throws Exception {
        UdpSendReceive.broadcastAddress = "127.0.0.1";
        ShadowEnvironment.setExternalStorageDirectory(ShadowEnvironment.addExternalDir("sdcard").toPath());
        MyActivity a = Robolectric.buildActivity(MyActivity.class).setup().get();
        int port = Phone.freePort();
        Thread server = new Thread(() -> new WebSocketServer().start(port));
        server.setDaemon(true);
        server.start();
        // connect retries until the server thread has bound the port, which settles the race with
        // the thread started just above.
        WebSocket ws = connect(port);

        assertEquals(0, send(ws, "{\"cmd\":1000}").getInt("code"));
        // a brace inside the text does not end the frame
        JSONObject data = send(ws, "{\"cmd\":1010,\"type\":1,\"message\":\"a } b\"}").getJSONObject("data");
        long id = data.getLong("id");
        assertEquals("a } b", DMessage.data(id).getMessage());
        RecyclerView rcv = tab(a).getView().findViewById(R.id.rcv_data);
        // the tab hears of it on the main thread, after the answer went out
        Phone.waitFor(() -> ((BaseQuickAdapter<?, ?>) rcv.getAdapter()).getData().size() == 1);
        // Without a measure and layout pass the RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition(0) below would return null; 1080 by 1920 gives it a
        // phone-sized area.
        rcv.measure(0, 0);
        rcv.layout(0, 0, 1080, 1920);
        TextView row = rcv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_content2);
        assertEquals("a } b", row.getText().toString());

        // an unknown command gets no answer and the connection goes on
        ws.sendText("{\"cmd\":4242}", true).join();
        // Answers come out of one queue in order, so getting exactly the echo of 1006 here also
        // shows that 4242 put nothing in the queue.
        assertEquals("{\"cmd\":1006}", sendRaw(ws, "{\"cmd\":1006}"));
        assertEquals("a } b", send(ws, "{\"cmd\":1001}").getJSONArray("datas").getJSONObject(0).getString("message"));
        // With type 1, command 1011 deletes the message named by messageId. The two sends below
        // add a row and then, with type 2 and no id, remove every row, which the size check
        // proves.
        assertEquals(0, send(ws, "{\"cmd\":1011,\"type\":1,\"messageId\":" + id + "}").getInt("code"));
        assertNull(DMessage.data(id));
        send(ws, "{\"cmd\":1010,\"type\":1,\"message\":\"x\"}");
        send(ws, "{\"cmd\":1011,\"type\":2}");
        assertEquals(0, DMessage.data().size());
    }

    @Test
    public void decoderReadsSplitMaskedAndLongFrames() throws Exception {
        // EmbeddedChannel runs the decoder synchronously on this thread. writeInbound feeds bytes,
        // readOutbound returns what the decoder wrote back, and readInbound returns each decoded
        // WsRequest, or null when none is waiting.
        EmbeddedChannel ch = new EmbeddedChannel(new WsDecode());
        String hs = "GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n";
        ch.writeInbound(Unpooled.copiedBuffer(hs.substring(0, 40), UTF_8));
        ch.writeInbound(Unpooled.copiedBuffer(hs.substring(40), UTF_8));
        String reply = ((ByteBuf) ch.readOutbound()).toString(UTF_8);
        // The accept value is the base64 of the SHA-1 of the key joined with the fixed WebSocket
        // GUID, so a wrong hash or a missing CRLF fails here.
        assertTrue(reply, reply.startsWith("HTTP/1.1 101 ") && reply.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"));

        // an unmasked and a masked frame in one read
        ch.writeInbound(Unpooled.wrappedBuffer(frame("{\"cmd\":1006}", false), frame("{\"cmd\":1001}", true)));
        assertEquals(1006, ((WsRequest) ch.readInbound()).cmd);
        assertEquals(1001, ((WsRequest) ch.readInbound()).cmd);

        // a ping (with a payload, in one read with a command) and an empty pong are skipped
        byte[] ping = frame("hi", true);
        ping[0] = (byte) 0x89;
        byte[] pong = frame("", true);
        pong[0] = (byte) 0x8A;
        ch.writeInbound(Unpooled.wrappedBuffer(ping, frame("{\"cmd\":1000}", true)));
        ch.writeInbound(Unpooled.wrappedBuffer(pong, frame("{\"cmd\":1001}", true)));
        assertEquals(1000, ((WsRequest) ch.readInbound()).cmd);
        assertEquals(1001, ((WsRequest) ch.readInbound()).cmd);

        // length 126, split inside the header, the mask and the payload
        String text = "}{" + "x".repeat(300);
        byte[] f = frame("{\"cmd\":1010,\"type\":1,\"message\":\"" + text + "\"}", true);
        // The payload is over 125 bytes, so the frame starts with 0x81 and 0xFE (mask bit plus
        // 126), then a two-byte length, then four mask bytes, with the payload from byte 8. The
        // pieces [0,1), [1,3), [3,6), [6,100) and [100,end) split the length field, the mask and
        // the payload, so the decoder has no whole frame until the last write.
        int[] cuts = {0, 1, 3, 6, 100, f.length};
        for (int i = 1; i < cuts.length; i++) {
            ch.writeInbound(Unpooled.wrappedBuffer(Arrays.copyOfRange(f, cuts[i - 1], cuts[i])));
        }
        assertEquals(text, ((WsRequest) ch.readInbound()).request.getString("message"));

        // length 127 (over 64 KB), masked and unmasked
        text = "y".repeat(70000);
        for (boolean masked : new boolean[]{true, false}) {
            ch.writeInbound(Unpooled.wrappedBuffer(frame("{\"cmd\":1010,\"type\":1,\"message\":\"" + text + "\"}", masked)));
            assertEquals(text, ((WsRequest) ch.readInbound()).request.getString("message"));
        }
        assertNull(ch.readInbound());
    }

    /** A client's text frame. */
    private static byte[] frame(String json, boolean masked) {
        byte[] p = json.getBytes(UTF_8);
        byte[] key = {0x12, 0x34, 0x56, 0x78};
        int m = masked ? 0x80 : 0;
        // 14 bytes is the largest header: two fixed bytes, up to eight of extended length and four
        // of mask. 0x81 is FIN with opcode 1, a text frame.
        ByteBuffer b = ByteBuffer.allocate(p.length + 14).put((byte) 0x81);
        // A length up to 125 fits in the seven bits of byte 1. Up to 65535 takes 126 and a 16-bit
        // length, and anything longer takes 127 and a 64-bit length, all big-endian.
        if (p.length < 126) b.put((byte) (m | p.length));
        else if (p.length <= 65535) b.put((byte) (m | 126)).putShort((short) p.length);
        else b.put((byte) (m | 127)).putLong(p.length);
        if (masked) b.put(key);
        for (int i = 0; i < p.length; i++) b.put((byte) (masked ? p[i] ^ key[i % 4] : p[i]));
        // Trims to what was written: for "hi" masked that is 1 + 1 + 4 + 2 = 8 of the 16 bytes
        // allocated.
        return Arrays.copyOf(b.array(), b.position());
    }

    private static Fragment tab(MyActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof TextMessageCardFragment) return f;
        }
        throw new AssertionError("no text tab");
    }

    private WebSocket connect(int port) throws Exception {
        // Probes the port until it accepts. After 51 failures, each followed by 100 ms of sleep,
        // the 52nd failure is rethrown, about 5 seconds in all.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (i > 50) throw e;
                Thread.sleep(100);
            }
        }
        // onText may deliver one message in several parts, with last false on all but the final
        // part, so the parts are joined here before the whole message is queued.
        StringBuilder part = new StringBuilder();
        return HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:" + port + "/"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket w, CharSequence text, boolean last) {
                        part.append(text);
                        if (last) {
                            answers.add(part.toString());
                            part.setLength(0);
                        }
                        // The JDK client delivers only as many messages as were requested, so
                        // without asking for one more after each part no further answer would
                        // arrive.
                        w.request(1);
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
    }

    private String sendRaw(WebSocket ws, String json) throws Exception {
        ws.sendText(json, true).join();
        String answer = answers.poll(10, TimeUnit.SECONDS);
        if (answer == null) throw new AssertionError("no answer to " + json);
        return answer;
    }

    private JSONObject send(WebSocket ws, String json) throws Exception {
        return new JSONObject(sendRaw(ws, json));
    }
}
