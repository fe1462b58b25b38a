/*
 * Exercises the settings screen and the master and guest setup screens, checking both their views
 * and what they write to user 1 and to a running HTTP server. Sub-screens are opened directly with
 * Phone.open, and their result codes are handed back to the settings screen through receiveResult.
 * setUp clears the allowed address list, guest mode, the guest permissions, master mode and the
 * crash-log upload flag, so each test starts with master mode off; tearDown turns master mode off
 * again. The last test runs the memory-to-database writer once and reloads user 1 from storage to
 * show that the settings persist.
 */
package com.ixrivex.space.screens;

import static com.ixrivex.space.Phone.click;
import static com.ixrivex.space.Phone.clickInSheet;
import static com.ixrivex.space.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.ixrivex.space.HttpPlayHandler;
import com.ixrivex.space.Phone;
import com.ixrivex.space.R;
import com.ixrivex.space.activity.GuestSetupActivity;
import com.ixrivex.space.activity.MasterSetupActivity;
import com.ixrivex.space.activity.PrivacyPolicyActivity;
import com.ixrivex.space.activity.SetupActivity;
import com.ixrivex.space.activity.UserProtoActivity;
import com.ixrivex.space.data.memory.Memory;
import com.ixrivex.space.data.table.data.DPlayUser;
import com.ixrivex.space.data.table.data.UserGuest;
import com.ixrivex.space.permisson.UserPermissions;
import com.ixrivex.space.service.SM;
import com.ixrivex.space.timer.MemoryToDatabaseData;
import com.ixrivex.space.util.CrashHandler;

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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;

/** The settings screen, master and guest setup, and what survives a restart. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /**
     * JUnit makes a new instance for each test, so the port lives in a static field and is picked
     * only once, while it is still zero.
     */
    private static int httpPort;
    private DPlayUser user;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        if (httpPort == 0) {
            httpPort = Phone.freePort();
        }
        user = DPlayUser.data(1L);
        user.getUserMaster().setAskIpList(new ArrayList<>());
        user.getUserMaster().setEnableGuest(false);
        user.getUserMaster().setUserGuest(new UserGuest());
        user.setEnableMaster(false);
        user.setEnableSendBugFile(false);
    }

    @After
    public void tearDown() {
        Phone.tearDown();
        // Master mode is switched off again after each test, because several tests leave it on.
        user.setEnableMaster(false);
    }

    /** Saves the address in the master setup and answers the result it set. */
    private static int saveMasterIp(String ip) {
        // The setup screen is opened on its own, not from SetupActivity, so callers pass the
        // returned result code on themselves.
        Activity a = Phone.open(MasterSetupActivity.class, null);
        ((EditText) a.findViewById(R.id.et_password)).setText(ip);
        click(a, R.id.iv_ok);
        return shadowOf(a).getResultCode();
    }

    @Test
    public void masterSwitchOffersTheMasterSetupAndFollowsItsResult() {
        SetupActivity a = Phone.open(SetupActivity.class, null);
        // Turning the switch on sets the flag and shows the guest row at once, then raises a tips
        // sheet whose OK button starts MasterSetupActivity for a result.
        click(a, R.id.sw_master);
        assertTrue(user.getEnableMaster());
        assertEquals(View.VISIBLE, a.findViewById(R.id.llt_guest).getVisibility());
        assertEquals(a.getString(R.string.setuptips3), ((TextView) Phone.inSheet(a, R.id.tip_list)).getText().toString());
        clickInSheet(a, R.id.ok_button);
        ShadowActivity.IntentForResult setup = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MasterSetupActivity.class.getName(), setup.intent.getComponent().getClassName());

        // saveMasterIp's result code is fed back as the answer to the request started above, as if
        // the launched setup had returned.
        shadowOf(a).receiveResult(setup.intent, saveMasterIp("127.0.0.1"), null);
        Phone.idle();
        assertEquals("127.0.0.1", text(a, R.id.tv_master));
        // With an address saved, the tips sheet now carries a different tip.
        assertEquals(a.getString(R.string.text99), ((TextView) Phone.inSheet(a, R.id.tip_list)).getText().toString());

        // an emptied address turns master mode off, and the switch with it
        click(a, R.id.llt_master);
        // Clicking the row starts the setup for a result again, and saveMasterIp("") supplies what
        // an empty save returns.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, saveMasterIp(""), null);
        Phone.idle();
        assertFalse(((Switch) a.findViewById(R.id.sw_master)).isChecked());
        assertEquals(a.getString(R.string.closed), text(a, R.id.tv_master));
        assertEquals(View.GONE, a.findViewById(R.id.llt_guest).getVisibility());
    }

    @Test
    public void masterSetupQuickFillsTheSubnetAndTurnsDownABadAddress() {
        UserPermissions.IP.setFirstInstalled(RuntimeEnvironment.getApplication());
        Activity a = Phone.open(MasterSetupActivity.class, null);
        EditText ip = a.findViewById(R.id.et_password);

        // Quick fill writes the device's subnet prefix, which under Robolectric is 127.0.0. with
        // the trailing dot.
        click(a, R.id.bt_quick);
        assertEquals("127.0.0.", ip.getText().toString());
        // That prefix alone is not a full address, so OK only shows a toast and the screen stays
        // open.
        click(a, R.id.iv_ok);
        assertEquals("IP地址格式错误，请检查再重新输入", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // An octet above 255, two comma-separated addresses and a host name are each turned down.
        for (String bad : new String[]{"127.0.0.256", "127.0.0.1,10.0.0.2", "localhost"}) {
            ip.setText(bad);
            click(a, R.id.iv_ok);
            assertFalse(bad, a.isFinishing());
        }
        // None of the rejected saves turned master mode on.
        assertFalse(user.getEnableMaster());

        ip.setText("192.168.1.20");
        click(a, R.id.iv_ok);
        assertTrue(a.isFinishing());
        // A valid address becomes the only entry of the ask list and switches master mode on.
        assertEquals("[192.168.1.20]", user.getUserMaster().getAskIpList().toString());
        assertTrue(user.getEnableMaster());
    }

    @Test
    public void masterModeLetsOnlyItsAddressReachTheApiAndOthersAsGuests() throws Exception {
        // The real HTTP server runs with HttpPlayHandler on the free port, so the access rules are
        // checked over actual requests.
        SM.playSM.getHttpServer().start(httpPort, HttpPlayHandler.class, null);
        SetupActivity a = Phone.open(SetupActivity.class, null);
        assertEquals("{\"code\":0}", Phone.get(httpPort, "/heartbeat"));

        saveMasterIp("10.9.8.7");
        assertTrue(Phone.get(httpPort, "/heartbeat").contains("APP已开启主人模式，未授权IP禁止访问"));
        // Turning guest mode on lets other addresses in again, and the guest row shows the entry
        // text for the guest settings.
        click(a, R.id.sw_guest);
        assertTrue(user.getUserMaster().getEnableGuest());
        assertEquals(a.getString(R.string.entersetupitems), text(a, R.id.tv_guest));
        assertEquals("{\"code\":0}", Phone.get(httpPort, "/heartbeat"));
        // Guest mode goes off again, so the next step tests the address list on its own.
        click(a, R.id.sw_guest);

        saveMasterIp("127.0.0.1");
        assertEquals("{\"code\":0}", Phone.get(httpPort, "/heartbeat"));
        SM.playSM.getHttpServer().shutdown();
    }

    @Test
    public void guestSetupSwitchesStoreTheGuestPermissions() {
        Activity a = Phone.open(GuestSetupActivity.class, null);
        UserGuest guest = user.getUserMaster().getUserGuest();

        // Each switch writes straight to the UserGuest held in user's master settings, so guest
        // shows the change without being read again.
        click(a, R.id.sw_download);
        click(a, R.id.sw_upload);
        click(a, R.id.sw_createfolder);
        click(a, R.id.sw_deletefile);
        assertTrue(guest.getEnableDownload() && guest.getEnableUpload() && guest.getEnableCreateFolder() && guest.getEnableDeleteFile());
        // An enabled permission's status text reads the fixed on label, checked here on the delete
        // row.
        assertEquals("已开", text(a, R.id.tv_deletefile));

        // Turning upload off again changes only that permission, and download stays on.
        click(a, R.id.sw_upload);
        assertFalse(guest.getEnableUpload());
        assertEquals(a.getString(R.string.closed), text(a, R.id.tv_upload));
        assertTrue(guest.getEnableDownload());
    }

    @Test
    public void sendBugLogSwitchAsksConsentOnce() {
        SetupActivity a = Phone.open(SetupActivity.class, null);
        Switch sw = a.findViewById(R.id.sw_sendBugFile);

        // The first switch-on shows a consent sheet; cancelling it leaves the switch, the flag and
        // the status text all off.
        click(a, R.id.sw_sendBugFile);
        clickInSheet(a, R.id.cancel_button);
        assertFalse(sw.isChecked());
        assertFalse(user.getEnableSendBugFile());
        assertEquals(a.getString(R.string.closed), text(a, R.id.tv_sendBugFileStatus));

        click(a, R.id.sw_sendBugFile);
        // Authorizing in the sheet turns the flag on.
        clickInSheet(a, R.id.authorize_button);
        assertTrue(user.getEnableSendBugFile());
        assertEquals(a.getString(R.string.opened), text(a, R.id.tv_sendBugFileStatus));
        // consent to logs is not consent to the device id
        assertTrue(UserPermissions.AndroidID.isFirstInstall(a));

        // Switching off and on again shows no sheet the second time, and the flag ends up on.
        click(a, R.id.sw_sendBugFile);
        click(a, R.id.sw_sendBugFile);
        assertNull(Phone.inSheet(a, R.id.authorize_button));
        assertTrue(user.getEnableSendBugFile());
    }

    @Test
    public void languagePickerChangesTheLocaleAndRecreatesTheScreen() {
        // Phone.start returns the controller, so after the recreation c.get() gives the new
        // activity rather than the one first opened.
        ActivityController<SetupActivity> c = Phone.start(SetupActivity.class, null);
        SetupActivity before = c.get();
        // the stored choice (简体中文 by default) holds from the start on an English phone
        assertEquals("已关闭", text(before, R.id.tv_master));
        // Item 0 is the English entry, as the tv_defaultlang check below shows, and the positive
        // button applies it.
        click(before, R.id.llt_defaultlang);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(picker).clickOnItem(0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();

        // The stored language index becomes 0, and the default locale switches to English.
        assertEquals(0, user.getDefaultLang());
        assertEquals("en", Locale.getDefault().getLanguage());
        // The screen was recreated: the controller now holds a different, live activity.
        assertNotSame(before, c.get());
        assertFalse(c.get().isFinishing());
        assertEquals("English", text(c.get(), R.id.tv_defaultlang));
        // the new screen loads the English strings
        assertEquals("Off", text(c.get(), R.id.tv_master));
        // The stored choice is set back to 1 afterwards.
        user.setDefaultLang(1);
    }

    @Test
    public void rowsStartTheirIntentsOrToastWhenNothingHandlesThem() {
        SetupActivity a = Phone.open(SetupActivity.class, null);
        ShadowActivity shadow = shadowOf(a);

        click(a, R.id.llt_sendemail);
        // The started intent carries the actual mail intent in EXTRA_INTENT, as a chooser does, so
        // that is where its action and data are read.
        Intent mail = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        click(a, R.id.llt_share);
        Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        click(a, R.id.llt_userproto);
        // The agreement and privacy rows open their own screens directly.
        assertEquals(UserProtoActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        click(a, R.id.llt_privacy);
        assertEquals(PrivacyPolicyActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // no store for this brand and no browser on the phone
        click(a, R.id.llt_openAppRating);
        // These two rows find no activity for their intent and show a toast instead; the null
        // check confirms that nothing was started.
        assertTrue(ShadowToast.showedToast(a.getString(R.string.text98)));
        click(a, R.id.llt_donate_users);
        assertTrue(ShadowToast.showedToast(a.getString(R.string.novaildapp)));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void backLeavesOrOffersToSendWaitingCrashLogs() throws Exception {
        SetupActivity a = Phone.open(SetupActivity.class, null);
        // With no crash logs waiting, back simply closes the screen.
        click(a, R.id.iv_back);
        assertTrue(a.isFinishing());

        // A ten-byte file in the crash-log directory counts as a waiting log.
        File logs = new File(CrashHandler.getInstance().getmLogPath());
        logs.mkdirs();
        Files.write(new File(logs, "crash-test.txt").toPath(), new byte[10]);
        a = Phone.open(SetupActivity.class, null);
        click(a, R.id.iv_back);
        // Now back keeps the screen open and offers a sheet about sending the logs.
        assertFalse(a.isFinishing());
        assertEquals(a.getString(R.string.setuperrorlogtips1),
                ((TextView) Phone.inSheet(a, R.id.permissions_list)).getText().toString());
    }

    @Test
    public void settingsAreWrittenToTheDatabaseAndReadBack() {
        // The master address, the guest download permission and guest mode are each set through
        // the screens, so the writer sees changes made the normal way.
        saveMasterIp("192.168.3.4");
        Activity guest = Phone.open(GuestSetupActivity.class, null);
        click(guest, R.id.sw_download);
        SetupActivity a = Phone.open(SetupActivity.class, null);
        click(a, R.id.sw_guest);

        // one pass of the app's write timer, then a cold read as on the next start
        MemoryToDatabaseData writer = new MemoryToDatabaseData();
        writer.setServerStop(true);
        writer.run();
        // Clearing the in-memory collection makes DPlayUser.data load user 1 from the database.
        Memory.data.getCollection(DPlayUser.class).clear();
        DPlayUser stored = DPlayUser.data(1L);
        // A different object shows the record was rebuilt from storage rather than returned from
        // memory.
        assertTrue(stored != user);
        assertTrue(stored.getEnableMaster());
        assertEquals("[192.168.3.4]", stored.getUserMaster().getAskIpList().toString());
        assertTrue(stored.getUserMaster().getEnableGuest());
        assertTrue(stored.getUserMaster().getUserGuest().getEnableDownload());
        // user now refers to the reloaded record, so tearDown clears master mode on the record
        // that is in memory.
        user = stored;
    }
}
