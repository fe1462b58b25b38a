/*
 * Robolectric tests run the settings screen's version tip and update check against
 * UpdateServerProcess. Each test starts it with the version, tip text and flags it should answer
 * with. Answers come back on network threads, so waitFor idles the main looper until a condition
 * holds or 30 s pass. tapVersion builds SetupActivity once per test, which sends the tip request,
 * then taps the version label to run the check. The outcome shows as a toast, as a dialog found by
 * versionDialog, or as a download reported to Progress through EventBus. tearDown stops any server
 * still running.
 */
package com.ixrivex.space.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixrivex.space.R;
import com.ixrivex.space.interfaces.HttpRequestPager;
import com.ixrivex.space.activity.SetupActivity;
import com.ixrivex.space.net.Function_Utility;
import com.ixrivex.space.net.HttpClientRequest;
import com.ixrivex.space.net.VersionService;
import com.ixrivex.space.util.eventbus.Event;
import com.ixrivex.space.util.eventbus.EventBusCode;
import com.ixrivex.space.util.EventUpdateInfo;
import com.ixrivex.space.view.BubbleProgressView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Update tip and check from the settings screen against the update server's stand-in.
 * The app's manifest version is 1.0.0.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    /**
     * Shared by every test in the class; the server serves files from it, such as app-1.0.10.apk.
     */
    @ClassRule
    public static TemporaryFolder serverDir = new TemporaryFolder();
    /**
     * A new folder for each test, used as external storage.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    /**
     * Null while no server runs.
     */
    private UpdateServerProcess server;
    /**
     * Null until tapVersion builds the screen; later taps in the same test reuse it.
     */
    private SetupActivity setup;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
    }

    @After
    public void tearDown() throws Exception {
        stopServer();
    }

    /**
     * args go to UpdateServerProcess as given: version, tip text, then any flags.
     */
    private void startServer(String... args) throws Exception {
        server = new UpdateServerProcess(serverDir.getRoot(), args);
    }

    /**
     * Closes and clears the field, so the call in tearDown does nothing after a test has already
     * stopped the server.
     */
    private void stopServer() throws Exception {
        if (server != null) {
            server.close();
            server = null;
        }
    }

    /** Runs the main looper until cond holds: answers arrive on network threads. */
    static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        // The deadline is 30 s from the call; each round idles, checks, then sleeps 20 ms, and the
        // assert fails with the label once the deadline has passed.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Opens settings (which asks for the tip) and taps the version (which runs the check). */
    private void tapVersion() throws InterruptedException {
        if (setup == null) {
            setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        }
        // Resetting the toast record keeps a toast from an earlier tap out of this check's result.
        ShadowToast.reset();
        setup.findViewById(R.id.tv_localVersion).performClick();
    }

    private static Dialog versionDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only a showing dialog with an update button counts, so the download progress dialog or
        // no dialog gives null.
        return d != null && d.isShowing() && d.findViewById(R.id.btn_update) != null ? d : null;
    }

    @Test
    public void tipShownAndSameVersionIsLatest() throws Exception {
        // The server answers 1.0 against the app's 1.0.0, so the check reports the latest version
        // and opens no dialog.
        startServer("1.0", "1.1 is coming");
        tapVersion();
        TextView tip = setup.findViewById(R.id.mytv_newversion);
        waitFor("tip", () -> tip.getVisibility() == View.VISIBLE);
        assertEquals("1.1 is coming", tip.getText().toString());
        waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
        assertNull(versionDialog());
    }

    /**
     * Collects every progress value and the completed file path from EventBus; it must be
     * registered before the download starts.
     */
    public static class Progress {
        final List<Integer> values = new ArrayList<>();
        String completed;

        @Subscribe
        public void on(Event e) {
            if (e.getCode() == EventBusCode.EventCode.DOWNLOAD_APP) {
                // The message is an EventUpdateInfo for progress and the saved file's path as a
                // String on completion.
                values.add(((EventUpdateInfo) e.getMsg()).getProgress());
            } else if (e.getCode() == EventBusCode.EventCode.DOWNLOAD_COMPLETE) {
                completed = (String) e.getMsg();
            }
        }
    }

    @Test
    public void eventCodesAreDistinct() throws Exception {
        Set<Integer> codes = new HashSet<>();
        // Each public field is read as a static int; add returns false on a repeated value, and
        // the assert names that field.
        for (Field f : EventBusCode.EventCode.class.getFields()) {
            assertTrue(f.getName(), codes.add(f.getInt(null)));
        }
    }

    /** The pager requests hand the parsed answer to their HttpRequestPager. */
    @Test
    public void pagerRequestsHandOnTheAnswer() throws Exception {
        startServer("1.0", "soon");
        Context c = RuntimeEnvironment.getApplication();
        List<String> got = new ArrayList<>();
        HttpRequestPager<JSONObject> pager = new HttpRequestPager<JSONObject>(c, null) {
            @Override
            public void onResponse(int code, String msg, int total, List<JSONObject> data, JSONObject cfg) {
                got.add(code + " " + total + " " + data.get(0).optString("tips"));
            }
        };
        String url = "https://app.example/app/checkvertips_easyft_async.wlt";
        // The same request goes once by GET and once by POST; each answer should give code 0,
        // total 1 and the tip "soon".
        HttpClientRequest.getRequestPager(c, url, new HashMap<>(), pager);
        HttpClientRequest.postRequestPager(c, url, new HashMap<>(), pager);
        waitFor("answers", () -> got.size() == 2);
        assertEquals(Arrays.asList("0 1 soon", "0 1 soon"), got);
    }

    @Test
    public void newerVersionDownloadsWithProgressAndOffersInstall() throws Exception {
        // 1.0.10 is above the app's 1.0.0, so the update dialog opens; the tip is empty.
        startServer("1.0.10", "");
        tapVersion();
        waitFor("update dialog", () -> versionDialog() != null);
        Dialog offer = versionDialog();
        assertEquals(setup.getString(R.string.versionNumber) + ":1.0.10", ((TextView) offer.findViewById(R.id.tv_title)).getText().toString());
        // The cancel button shows the later label for an update that is not required.
        assertEquals("以后再说", ((TextView) offer.findViewById(R.id.btn_cancel)).getText().toString());

        Progress progress = new Progress();
        // Registered before the tap so no progress event is missed.
        EventBus.getDefault().register(progress);
        offer.findViewById(R.id.btn_update).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        BubbleProgressView bar = loading.findViewById(R.id.bpv_progressView);
        assertTrue(loading.isShowing());
        // the system starts the service the app asked for
        Intent start = shadowOf(setup).getNextStartedService();
        assertEquals(VersionService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(VersionService.class, start).create().startCommand(0, 1);
        waitFor("download", () -> progress.completed != null);

        File got = new File(progress.completed);
        // The file is saved as app-<version>.apk under the upgrade path and must match the
        // server's copy byte for byte.
        assertEquals(new File(Function_Utility.getUpgradePath(), "app-1.0.10.apk"), got);
        assertArrayEquals(Files.readAllBytes(new File(serverDir.getRoot(), "app-1.0.10.apk").toPath()), Files.readAllBytes(got.toPath()));
        // More than two values ending at 100 show progress was reported during the download, not
        // only at the end.
        assertTrue(progress.values.size() > 2);
        assertEquals(100, (int) progress.values.get(progress.values.size() - 1));
        // The dialog's bar reads 1.0 for 100 percent.
        assertEquals(1f, bar.getProgress(), 0f);
        // When the download completes, the app asks to view the APK through its file provider's
        // content URI.
        Intent install = shadowOf(setup.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().toString().startsWith("content://com.ixrivex.space.fileprovider/"));
        assertTrue(install.getData().toString().endsWith("/app-1.0.10.apk"));
    }

    @Test
    public void requiredUpdateRefusedShowsExitToast() throws Exception {
        // With --required set, the cancel button shows the exit label and tapping it shows the
        // exit toast.
        startServer("2.0", "", "--required", "1.5");
        tapVersion();
        waitFor("update dialog", () -> versionDialog() != null);
        TextView refuse = versionDialog().findViewById(R.id.btn_cancel);
        assertEquals("退出", refuse.getText().toString());
        refuse.performClick();
        assertEquals(setup.getString(R.string.updateExit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverRefusalShowsItsMessageAndNoServerIsQuiet() throws Exception {
        // --package other.app makes the server refuse this app, and its refusal message is shown
        // as the toast.
        startServer("2.0", "", "--package", "other.app");
        tapVersion();
        waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("unknown app: com.ixrivex.space", ShadowToast.getTextOfLatestToast());
        // the screen's own tip check, sent when it opened, may answer after the tap's
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();

        // With no server the check stays quiet: after 2 s there is no toast and no update dialog.
        stopServer();
        tapVersion();
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(versionDialog());
    }
}
