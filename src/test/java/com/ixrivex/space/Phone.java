package com.ixrivex.space;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixrivex.space.udpserver.UdpSendReceive;
import com.ixrivex.space.util.AppManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** The phone as the tests see it: storage, Wi-Fi at 127.0.0.1, screens, sheets and HTTP. */
public final class Phone {

    private static final List<ActivityController<?>> opened = new ArrayList<>();

    private Phone() {
    }

    public static void setUp() throws Exception {
        System.setProperty("http.keepAlive", "false");
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageDirectory(ShadowEnvironment.addExternalDir("sdcard").toPath());
        UdpSendReceive.broadcastAddress = "127.0.0.1";
        // A phone running on this machine holds the UDP port; the main screen's receiver thread
        // then ends, which must not end the test JVM through the app's crash handler.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> System.err.println(t.getName() + " ended: " + e));
        // activities of an earlier test are gone with its application
        AppManager.activityStack.clear();
        filesAccess(false);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Destroys the screens a test opened, so their event subscriptions end with it. */
    public static void tearDown() {
        for (ActivityController<?> c : opened) {
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        opened.clear();
        idle();
    }

    /** All-files access as the system settings page sets it. */
    public static void filesAccess(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), on ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    public static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        idle();
        return c;
    }

    public static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return start(cls, intent).get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (work posted from other threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("condition not met in 5 s");
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /** The view with this id in the shown bottom sheet or dialog fragment, or null. */
    public static View inSheet(FragmentActivity a, int id) {
        idle();
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing()) {
                View v = ((DialogFragment) f).getDialog().findViewById(id);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    public static void clickInSheet(FragmentActivity a, int id) {
        View v = inSheet(a, id);
        if (v == null) {
            fail("no shown sheet with that button");
        }
        v.performClick();
        idle();
    }

    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** GET on the phone's HTTP server; waits up to 5 s for it to listen. */
    public static String get(int port, String path) throws Exception {
        Exception last = null;
        for (int i = 0; i < 50; i++) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
                // a kept-alive connection would outlive the server's switch
                c.setRequestProperty("Connection", "close");
                c.setConnectTimeout(1000);
                c.setReadTimeout(3000);
                try (InputStream in = c.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    return out.toString(StandardCharsets.UTF_8.name());
                }
            } catch (java.net.ConnectException e) {
                last = e;
                Thread.sleep(100);
            }
        }
        throw last;
    }

    /** TLS that takes the phone's own certificate, as a browser told to trust it does. */
    public static SSLContext trustingTls() throws Exception {
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        return tls;
    }
}
