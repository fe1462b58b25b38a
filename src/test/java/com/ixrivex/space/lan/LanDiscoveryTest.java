package com.ixrivex.space.lan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.os.Looper;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixrivex.space.Phone;
import com.ixrivex.space.HttpPlayHandler;
import com.ixrivex.space.R;
import com.ixrivex.space.activity.MyActivity;
import com.ixrivex.space.data.table.tmp.DHostname;
import com.ixrivex.space.service.MyService;
import com.ixrivex.space.service.SM;
import com.ixrivex.space.udpserver.UdpSendReceive;
import com.ixrivex.space.util.DeviceInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.function.Supplier;

/** LAN discovery: announcements on UDP 18888, the device list and count, expiry. */
@RunWith(RobolectricTestRunner.class)
public class LanDiscoveryTest {

    @Test
    public void announcedDevicesAreListedCountedAndDropOut() throws Exception {
        UdpSendReceive.broadcastAddress = "127.0.0.1";
        ShadowEnvironment.setExternalStorageDirectory(ShadowEnvironment.addExternalDir("sdcard").toPath());
        Phone.filesAccess(true);
        MyActivity a = Robolectric.buildActivity(MyActivity.class).setup().get();
        TextView count = a.findViewById(R.id.tv_onlineusers);

        // the phone's own announcement (JSON of DHostname.getMineHostname) is read back
        DHostname self = waitFor(() -> DHostname.data("127.0.0.1"));
        assertEquals(DeviceInfo.getDeviceBrand() + " " + DeviceInfo.getDeviceModel(), self.getName());
        assertEquals(18080, self.getWsPort());

        // another device, at 127.0.0.2, announces every second for a while
        DHostname peer = new DHostname();
        peer.setName("peer");
        peer.setHttpPort(9090);
        // Jackson turns the peer into JSON bytes, the same form the table reads back; fields not
        // set keep their default values.
        byte[] b = new ObjectMapper().writeValueAsBytes(peer);
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"))) {
            // a datagram that is no announcement is passed over
            byte[] other = "hello".getBytes("UTF-8");
            // The later count of exactly two devices shows that this non-JSON datagram added no
            // entry.
            s.send(new DatagramPacket(other, other.length, InetAddress.getByName("127.0.0.1"), 18888));
            for (int i = 0; i < 6; i++) {
                s.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), 18888));
                // The supplier is always null, so this is only a pacing delay of about one second
                // (10 rounds of 100 ms), with the looper idled in each round.
                waitFor(() -> null, 10);
            }
        }
        // Expiry is timed from here, about a second after the last send.
        long stopped = System.currentTimeMillis();
        waitFor(() -> DHostname.data("127.0.0.2"));
        // getText returns a CharSequence, hence contentEquals; "2" counts this phone plus the
        // peer, and false maps to null so polling goes on.
        waitFor(() -> "2".contentEquals(count.getText()) ? true : null);

        int port = Phone.freePort();
        SM.playSM.getHttpServer().start(port, HttpPlayHandler.class, null);
        // get returns null until the server answers, so waitFor retries the request.
        JSONArray devices = new JSONObject(waitFor(() -> get("http://127.0.0.1:" + port + "/shares/userlist")))
                .getJSONArray("onlineDevices");
        assertEquals(2, devices.length());
        // The list order is not assumed: index 0 is taken if it holds the peer, otherwise index 1.
        JSONObject d = devices.getJSONObject(devices.getJSONObject(0).getString("IP").equals("127.0.0.2") ? 0 : 1);
        assertEquals("127.0.0.2", d.getString("IP"));
        assertEquals("peer", d.getString("Name"));
        assertEquals(9090, d.getInt("httpPort"));

        // it has stopped announcing: gone after its 10-second life, while this phone stays
        waitFor(() -> DHostname.data("127.0.0.2") == null ? true : null);
        // The 14000 ms bound allows the 10-second life plus margin for polling.
        assertTrue(System.currentTimeMillis() - stopped < 14000);
        assertNotNull(DHostname.data("127.0.0.1"));
        waitFor(() -> "1".contentEquals(count.getText()) ? true : null);
    }

    /** The foreground service the main screen starts: the system restarts it without an intent. */
    @Test
    public void stickyServiceRestartsWithoutIntentAndAppContextIsKept() {
        // The shared SM.playSM must already hold a context before the service is created.
        assertNotNull(SM.playSM.getContext());
        MyService service = Robolectric.buildService(MyService.class).create().get();
        // A null intent with startId 2 is how a restart looks; START_STICKY asks the system to
        // restart it again.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
    }

    private static String get(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setReadTimeout(5000);
            // Only a read timeout is set; any failure, such as a refused connection, yields null,
            // which waitFor treats as not ready.
            return new String(c.getInputStream().readAllBytes(), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /** Runs the main looper until the value is there (up to 25 s, past a host's 10-second life). */
    private static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        // 250 rounds of 100 ms, about 25 s; a null at the end fails the test.
        T v = waitFor(value, 250);
        if (v == null) throw new AssertionError("timed out");
        return v;
    }

    private static <T> T waitFor(Supplier<T> value, int tenths) throws InterruptedException {
        for (int i = 0; i < tenths; i++) {
            // Idling first lets posted main-thread work, such as updating the count, run before
            // the value is read.
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null) return v;
            Thread.sleep(100);
        }
        return null;
    }
}
