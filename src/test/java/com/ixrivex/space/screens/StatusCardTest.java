package com.ixrivex.space.screens;

import static com.ixrivex.space.Phone.click;
import static com.ixrivex.space.Phone.clickInSheet;
import static com.ixrivex.space.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.ixrivex.space.Phone;
import com.ixrivex.space.R;
import com.ixrivex.space.activity.EditPasswordActivity;
import com.ixrivex.space.activity.EditPortActivity;
import com.ixrivex.space.activity.MyActivity;
import com.ixrivex.space.data.table.data.DPlayUser;
import com.ixrivex.space.fragment.BaseStatusCardFragment;
import com.ixrivex.space.permisson.UserPermissions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

/** The status card of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StatusCardTest {

    /** The servers live for the whole JVM and keep the port of their first start. */
    private static int httpPort, httpsPort;

    private DPlayUser user;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        if (httpPort == 0) {
            httpPort = Phone.freePort();
            httpsPort = Phone.freePort();
        }
        user = DPlayUser.data(1L);
    }

    @After
    public void tearDown() {
        Phone.tearDown();
    }

    @Test
    public void httpSwitchAsksConsentThenStartsAndStopsServer() throws Exception {
        // The HTTP port is set to the free port before the screen reads it.
        int port = httpPort;
        user.setPort(port);
        MyActivity a = Phone.open(MyActivity.class, null);
        Switch sw = a.findViewById(R.id.sw_httpEnable);

        // The first switch-on raises the consent sheet; cancelling leaves the server off and the
        // port row showing the closed text.
        click(a, R.id.sw_httpEnable);
        clickInSheet(a, R.id.cancel_button);
        assertFalse(sw.isChecked());
        assertEquals(a.getString(R.string.closed), text(a, R.id.tv_port));
        assertFalse(user.getEnable());

        click(a, R.id.sw_httpEnable);
        // Authorizing starts the server: the port appears, and a heartbeat over a real socket
        // answers code 0.
        clickInSheet(a, R.id.authorize_button);
        assertTrue(sw.isChecked());
        assertEquals(String.valueOf(port), text(a, R.id.tv_port));
        assertEquals("{\"code\":0}", Phone.get(port, "/heartbeat"));
        // The HTTP row and the address appear asynchronously, so they are polled rather than read
        // once.
        Phone.waitFor(() -> a.findViewById(R.id.llt_http).getVisibility() == View.VISIBLE);
        Phone.waitFor(() -> ("http://127.0.0.1:" + port).equals(text(a, R.id.tv_wifi_addr)));

        // the consent is asked once: off and on again need no sheet
        click(a, R.id.sw_httpEnable);
        assertEquals(a.getString(R.string.closed), text(a, R.id.tv_port));
        // Once the switch is off, a request must fail with an IOException, and any answer fails
        // the test.
        try {
            Phone.get(port, "/heartbeat");
            fail("a stopped server answered");
        } catch (IOException expected) {
        }
        // Switching on again needs no sheet, and the final click turns the server off for later
        // tests.
        click(a, R.id.sw_httpEnable);
        assertEquals("{\"code\":0}", Phone.get(port, "/heartbeat"));
        click(a, R.id.sw_httpEnable);
    }

    @Test
    public void httpsSwitchStartsServerOnItsPort() throws Exception {
        int port = httpsPort;
        user.setHttpsPort(port);
        UserPermissions.IP.setFirstInstalled(RuntimeEnvironment.getApplication());
        MyActivity a = Phone.open(MyActivity.class, null);

        // The switch starts the HTTPS server on the stored port without any consent sheet being
        // handled here.
        click(a, R.id.sw_httpsEnable);
        assertEquals(String.valueOf(port), text(a, R.id.tv_httpsPort));
        assertTrue(user.getHttpsEnable());
        // a running TLS server waits for the handshake; a stopped one closes at once
        assertTrue(connectionHeldOpen(port));
        Phone.waitFor(() -> ("https://127.0.0.1:" + port).equals(text(a, R.id.tv_wifi_addr2)));

        click(a, R.id.sw_httpsEnable);
        assertEquals(a.getString(R.string.closed), text(a, R.id.tv_httpsPort));
        assertFalse(connectionHeldOpen(port));
    }

    /**
     * It tells a live TLS listener from a closed port without a handshake: it connects and waits
     * up to 500 ms for a byte.
     */
    private static boolean connectionHeldOpen(int port) throws Exception {
        // Up to 50 tries 100 ms apart, about five seconds in all, allow for a server that is still
        // starting.
        for (int i = 0; i < 50; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                s.setSoTimeout(500);
                InputStream in = s.getInputStream();
                try {
                    // A byte counts as open; end of stream, where read returns -1, counts as
                    // closed.
                    return in.read() != -1;
                } catch (SocketTimeoutException held) {
                    // No data within the timeout means the server is holding the connection open
                    // while it waits for the client's handshake.
                    return true;
                } catch (IOException reset) {
                    // A reset or any other read error means nothing is serving the connection.
                    return false;
                }
            } catch (java.net.ConnectException notYet) {
                // A refused connection means the listener is not up yet, so the loop sleeps and
                // retries.
                Thread.sleep(100);
            }
        }
        // Fifty refusals in a row fail the test outright.
        throw new AssertionError("nothing listens on " + port);
    }

    @Test
    public void qrCodeAndCopyShowTheAddress() throws Exception {
        user.setPort(8080);
        user.setEnable(false);
        MyActivity a = Phone.open(MyActivity.class, null);
        Phone.waitFor(() -> "http://127.0.0.1:8080".equals(text(a, R.id.tv_wifi_addr)));

        // The QR dialog shows the same address as text, together with a generated image.
        click(a, R.id.iv_qcode);
        Dialog qr = ShadowDialog.getLatestDialog();
        assertTrue(qr.isShowing());
        assertEquals("http://127.0.0.1:8080", ((android.widget.TextView) qr.findViewById(R.id.tv_content)).getText().toString());
        assertNotNull(((ImageView) qr.findViewById(R.id.iv_qcodeIQcode)).getDrawable());

        // Copy puts that address on the clipboard and shows a toast.
        click(a, R.id.tv_copy_wifi);
        ClipboardManager cm = a.getSystemService(ClipboardManager.class);
        assertEquals("http://127.0.0.1:8080", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.hadcopyed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addressAndUserCountStopWithTheViewAndStartAgainWithIt() throws Exception {
        user.setPort(8080);
        user.setEnable(false);
        MyActivity a = Phone.open(MyActivity.class, null);
        Phone.waitFor(() -> "http://127.0.0.1:8080".equals(text(a, R.id.tv_wifi_addr))
                && !text(a, R.id.tv_onlineusers).isEmpty());
        Fragment status = null;
        // The loop finds the status card among the activity's fragments; if several match, the
        // last one wins.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof BaseStatusCardFragment) status = f;
        }
        // The old views are kept so the test can see whether anything still writes to them after
        // the card's view is gone.
        TextView addr = a.findViewById(R.id.tv_wifi_addr), users = a.findViewById(R.id.tv_onlineusers);

        // the status card's view is destroyed while the screen stays
        a.getSupportFragmentManager().beginTransaction().setMaxLifecycle(status, Lifecycle.State.CREATED).commitNow();
        // The short sleep and idle let any update already in progress finish before the views are
        // cleared.
        Thread.sleep(100);
        Phone.idle();
        addr.setText("");
        users.setText("");
        // 1.5 seconds gives a card that kept refreshing time to write again, so views that stay
        // empty show the updates stopped with the view.
        Thread.sleep(1500);
        Phone.idle();
        assertEquals("", addr.getText().toString());
        assertEquals("", users.getText().toString());

        // shown again: its new view is kept up to date again
        a.getSupportFragmentManager().beginTransaction().setMaxLifecycle(status, Lifecycle.State.RESUMED).commitNow();
        TextView newAddr = status.getView().findViewById(R.id.tv_wifi_addr);
        TextView newUsers = status.getView().findViewById(R.id.tv_onlineusers);
        // The user count is cleared first, so the wait can only pass on a new update.
        newUsers.setText("");
        Phone.waitFor(() -> "http://127.0.0.1:8080".equals(newAddr.getText().toString())
                && !newUsers.getText().toString().isEmpty());
    }

    @Test
    public void loginAndShareSwitchesShowAndStoreTheirState() throws Exception {
        user.setPassword("123456");
        UserPermissions.IP.setFirstInstalled(RuntimeEnvironment.getApplication());
        // The share flag is set before the screen opens, so the check below sees the state read at
        // start.
        user.setEnableShare(true);
        MyActivity a = Phone.open(MyActivity.class, null);
        // the saved share state shows at start
        assertTrue(((Switch) a.findViewById(R.id.sw_shareEnable)).isChecked());
        assertEquals(a.getString(R.string.opened), text(a, R.id.tv_share));

        click(a, R.id.sw_needlogin);
        // Turning login on shows the stored password in place of the closed text.
        assertEquals("123456", text(a, R.id.tv_password));
        assertTrue(user.getNeedlogin());
        click(a, R.id.sw_needlogin);
        assertEquals(a.getString(R.string.closed), text(a, R.id.tv_password));
        assertFalse(user.getNeedlogin());

        click(a, R.id.sw_shareEnable);
        assertEquals(a.getString(R.string.closed), text(a, R.id.tv_share));
        assertFalse(user.getEnableShare());
        click(a, R.id.sw_shareEnable);
        assertEquals(a.getString(R.string.opened), text(a, R.id.tv_share));
        assertTrue(user.getEnableShare());
        // Share is turned off again for later tests.
        user.setEnableShare(false);
    }

    @Test
    public void defaultTabPickerStoresTheTabTheWebThenAnswers() throws Exception {
        int port = httpPort;
        user.setPort(port);
        user.setDefaultTab(0);
        UserPermissions.IP.setFirstInstalled(RuntimeEnvironment.getApplication());
        MyActivity a = Phone.open(MyActivity.class, null);
        // The HTTP server is started so that the web endpoint can report the stored tab.
        click(a, R.id.sw_httpEnable);

        click(a, R.id.llt_defaulttab);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 3 is picked and confirmed; the row then shows its label, and user stores 3.
        shadowOf(picker).clickOnItem(3);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertEquals("文档", text(a, R.id.tv_defaulttab));
        assertEquals(3, user.getDefaultTab());
        // The running server's /defaultTab answer already carries the new tab, without a restart.
        assertTrue(Phone.get(port, "/defaultTab").contains("\"tab\":3"));
        // The server is switched off again.
        click(a, R.id.sw_httpEnable);
    }

    @Test
    public void portRowsOpenTheEditorAndAPortChangeAsksForRestart() throws Exception {
        user.setPort(8080);
        MyActivity a = Phone.open(MyActivity.class, null);
        ShadowActivity shadow = shadowOf(a);

        // The HTTPS row starts the port editor with request code 6 and type 2; only its intent is
        // checked, and that editor is not run.
        click(a, R.id.llt_set_https);
        ShadowActivity.IntentForResult https = shadow.getNextStartedActivityForResult();
        assertEquals(6, https.requestCode);
        assertEquals(2, https.intent.getIntExtra("type", 0));

        click(a, R.id.llt_port);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        // Running the editor from the captured intent gives it exactly the extras the card sent.
        ActivityController<EditPortActivity> editor = Phone.start(EditPortActivity.class, started.intent);
        ((EditText) editor.get().findViewById(R.id.et_port)).setText("8090");
        click(editor.get(), R.id.iv_ok);
        assertTrue(editor.get().isFinishing());
        // The editor's own result code is handed back to the card as the answer to request 1.
        shadow.receiveResult(started.intent, shadowOf(editor.get()).getResultCode(), null);
        Phone.idle();

        assertEquals("8090", text(a, R.id.tv_port));
        // A changed port shows the restart tip, and its OK button starts StartActivity with
        // CLEAR_TASK through the application context.
        assertEquals(a.getString(R.string.changeporttips),
                ((android.widget.TextView) Phone.inSheet(a, R.id.tip_list)).getText().toString());
        clickInSheet(a, R.id.ok_button);
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.ixrivex.space.StartActivity", restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The stored port goes back to 8080.
        user.setPort(8080);
    }

    @Test
    public void passwordRowOpensTheEditorAndShowsTheSavedPassword() throws Exception {
        user.setNeedlogin(true);
        MyActivity a = Phone.open(MyActivity.class, null);

        click(a, R.id.llt_password);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // The password editor answers request 2 and stores the saved password on user directly.
        assertEquals(2, started.requestCode);
        Activity editor = Phone.open(EditPasswordActivity.class, started.intent);
        ((EditText) editor.findViewById(R.id.et_password)).setText("s3cret");
        click(editor, R.id.iv_ok);
        // Even with RESULT_CANCELED handed back, the row shows the new password, so the card reads
        // it from user rather than from the result.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        Phone.idle();

        assertEquals("s3cret", text(a, R.id.tv_password));
        assertTrue(((Switch) a.findViewById(R.id.sw_needlogin)).isChecked());
        // The login flag and password are set back for later tests.
        user.setNeedlogin(false);
        user.setPassword("123456");
    }

    @Test
    public void allFilesEntryAsksAndHidesOnceGranted() {
        // The controller is kept so the screen can later be paused and resumed, the way it is when
        // the user comes back from system settings.
        ActivityController<MyActivity> c = Phone.start(MyActivity.class, null);
        MyActivity a = c.get();
        // Without all-files access, the prompt row is visible.
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_mgr_files_pem).getVisibility());

        click(a, R.id.tv_mgr_files_pem);
        clickInSheet(a, R.id.authorize_button);
        Intent settings = shadowOf(a).getNextStartedActivity();
        // Authorizing opens the system page that manages all-files access for this package.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:com.ixrivex.space", settings.getDataString());

        // the user grants it in the system settings and comes back
        Phone.filesAccess(true);
        // Pausing and resuming makes the card check the permission again, and that hides the row.
        c.pause().resume();
        Phone.idle();
        assertEquals(View.GONE, a.findViewById(R.id.tv_mgr_files_pem).getVisibility());
    }

    @Test
    public void wifiNameAsksForLocation() {
        MyActivity a = Phone.open(MyActivity.class, null);

        click(a, R.id.tv_wifi_name);
        clickInSheet(a, R.id.authorize_button);
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        // The request uses the screen's own request code and lists fine location first.
        assertEquals(0x6f, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Once the permission is granted, tapping the Wi-Fi name shows a toast instead of asking
        // again.
        click(a, R.id.tv_wifi_name);
        assertEquals(a.getString(R.string.hadgetlocaionperm), ShadowToast.getTextOfLatestToast());
    }
}
