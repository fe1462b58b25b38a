// Stand-in for the phone (the device), written for this project: the app's own Application, run on
// a phone whose storage, private data, Wi-Fi and security provider are set up first.
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Process;

import com.ixrivex.space.MyApplication;
import com.ixrivex.space.udpserver.UdpSendReceive;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.Security;

public class PhoneApplication extends MyApplication {

    /** The phone's folder: storage/ is the shared storage, data/ the app's private data. */
    static final File PHONE = new File(System.getProperty("phone.dir", "phone")).getAbsoluteFile();
    static final File STORAGE = new File(PHONE, "storage");
    private static final File GRANTS = new File(PHONE, "data/granted");

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // The app's private folders live in the phone's folder, so they outlast this process.
        try {
            for (String name : new String[]{"databases", "shared_prefs", "files"}) {
                Path dir = new File(PHONE, "data/" + name).toPath();
                Files.createDirectories(dir);
                Path link = getDataDir().toPath().resolve(name);
                if (Files.isSymbolicLink(link)) continue;
                Files.deleteIfExists(link);
                Files.createSymbolicLink(link, dir);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void onCreate() {
        STORAGE.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir(STORAGE.getPath());
        statStorage();
        // Install-time permissions; all-files access and location wait for the user (grant).
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.FOREGROUND_SERVICE,
                Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC);
        setFilesAccess(this, false);
        connectWifi(this, false);
        try {
            if (GRANTS.exists()) for (String g : Files.readAllLines(GRANTS.toPath())) grant(this, g);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Security.addProvider(new BouncyCastleProvider());
        UdpSendReceive.broadcastAddress = "127.0.0.1";
        super.onCreate();
    }

    /** The storage's size and free space are those of the disk it is on. */
    static void statStorage() {
        int block = ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats(STORAGE, (int) (STORAGE.getTotalSpace() / block),
                (int) (STORAGE.getFreeSpace() / block), (int) (STORAGE.getUsableSpace() / block));
    }

    /** The user grants "files" (all-files access) or "location"; the phone keeps it. */
    static boolean grant(Application app, String what) throws IOException {
        if (what.equals("files")) {
            shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
            setFilesAccess(app, true);
        } else if (what.equals("location")) {
            shadowOf(app).grantPermissions(
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            connectWifi(app, true);
        } else {
            return false;
        }
        if (!GRANTS.exists() || !Files.readAllLines(GRANTS.toPath()).contains(what))
            Files.writeString(GRANTS.toPath(), what + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return true;
    }

    /** All-files access as the system settings page sets it. */
    static void setFilesAccess(Context context, boolean on) {
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), context.getPackageName(), on ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Connected to the Wi-Fi "PhoneLAN" at 127.0.0.1; its name shows only with location granted. */
    static void connectWifi(Context context, boolean nameVisible) {
        WifiManager wifi = context.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        try {
            shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (nameVisible) shadowOf(info).setSSID("PhoneLAN");
        shadowOf(wifi).setConnectionInfo(info);

        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }
}
