/*
 * Checks the behaviour shared by the activity and fragment bases under Robolectric. Screens that
 * hide their title still open, showToast from a worker thread neither blocks that thread nor loses
 * the toast, showSoftInput raises the keyboard for whichever field has focus, and a fragment's
 * sticky hook sees only sticky posts. setUp opens an EditPortActivity and attaches a Probe
 * fragment to it, so the probe shares that activity's window. The small nested subclasses give
 * each base a concrete layout, and each test runs between Phone.setUp and Phone.tearDown.
 */
package com.ixrivex.space.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.ixrivex.space.Phone;
import com.ixrivex.space.R;
import com.ixrivex.space.activity.BaseActivity;
import com.ixrivex.space.activity.BaseAppCompatActivity;
import com.ixrivex.space.activity.BaseFragment;
import com.ixrivex.space.activity.BaseTabActivity;
import com.ixrivex.space.activity.EditPortActivity;
import com.ixrivex.space.util.eventbus.Event;
import com.ixrivex.space.util.eventbus.EventBusUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** What the screen and fragment bases give every screen: toasts, the keyboard, the title, events. */
@RunWith(RobolectricTestRunner.class)
public class BaseScreensTest {

    /** A screen on BaseActivity that hides its title, as a subclass does before onCreate. */
    public static class TitleLessScreen extends BaseActivity {
        @Override protected void onCreate(Bundle b) { setShowTitle(false); super.onCreate(b); }
        /**
         * The port editor's layout is reused so that et_port exists on this screen too; setView
         * and setData stay empty because only the base's own behaviour is under test.
         */
        @Override protected int setLayout() { return R.layout.activity_editport; }
        @Override protected void setView() { }
        @Override protected void setData() { }
        @Override public void onClick(View v) { }
    }

    /**
     * This is the smallest concrete BaseAppCompatActivity, with the same layout, so the toast and
     * keyboard tests can run against the AppCompat base.
     */
    public static class AppCompatScreen extends BaseAppCompatActivity {
        @Override protected int setLayout() { return R.layout.activity_editport; }
        @Override protected void setView() { }
        @Override protected void setData() { }
        @Override public void onClick(View v) { }
    }

    /** Its layout goes into the TabHost that TabActivity needs. */
    public static class TabScreen extends BaseTabActivity {
        @Override protected int setLayout() { return R.layout.activity_editport; }
        @Override protected void setView() { }
        @Override protected void setData() { }
        @Override public void onClick(View v) { }

        @Override
        public void setContentView(int layout) {
            TabHost host = new TabHost(this);
            host.setId(android.R.id.tabhost);
            TabWidget tabs = new TabWidget(this);
            tabs.setId(android.R.id.tabs);
            FrameLayout content = new FrameLayout(this);
            content.setId(android.R.id.tabcontent);
            getLayoutInflater().inflate(layout, content);
            host.addView(tabs);
            host.addView(content);
            // This calls the View overload of setContentView, not this int one, so it does not
            // recurse.
            setContentView(host);
        }
    }

    /**
     * It combines the hidden title with the hand-built TabHost, which covers the title-less path
     * of the tab base.
     */
    public static class TitleLessTabScreen extends TabScreen {
        @Override protected void onCreate(Bundle b) { setShowTitle(false); super.onCreate(b); }
    }

    /**
     * This fragment opts into the event bus and only counts deliveries, so a test can tell which
     * hook an event reached.
     */
    public static class Probe extends BaseFragment {
        int events, stickyEvents;
        @Override protected int setLayout() { return R.layout.layout_bottom_sheet_tips; }
        @Override protected void initView() { }
        @Override protected void initData() { }
        @Override public void onClick(View v) { }
        @Override protected boolean isRegisterEventBus() { return true; }
        @Override protected void receiveEvent(Event event) { events++; }
        @Override protected void receiveStickyEvent(Event event) { stickyEvents++; }
    }

    /**
     * The editor is opened with type 1, the same extra the HTTP port tests use; it also hosts the
     * probe fragment.
     */
    private EditPortActivity editor;
    private Probe probe;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        editor = Phone.open(EditPortActivity.class, new Intent().putExtra("type", 1));
        probe = new Probe();
        // commitNow attaches the fragment synchronously, so it is in place before any test body
        // runs.
        editor.getSupportFragmentManager().beginTransaction().add(probe, "probe").commitNow();
    }

    @After
    public void tearDown() {
        Phone.tearDown();
    }

    @Test
    public void screensWithoutTitleOpen() {
        // Both the plain base and the tab base are opened with the title hidden; a screen that is
        // not finishing after opening counts as started.
        assertFalse(Phone.open(TitleLessScreen.class, null).isFinishing());
        assertFalse(Phone.open(TitleLessTabScreen.class, null).isFinishing());
    }

    @Test
    public void firstToastFromAWorkerThreadShowsWithoutHangingIt() throws Exception {
        AppCompatScreen compat = Phone.open(AppCompatScreen.class, null);
        TabScreen tab = Phone.open(TabScreen.class, null);
        // Each entry calls showToast on a different base, and the letters a to d let the check
        // below tell which call made the latest toast.
        Runnable[] calls = {() -> editor.showToast("a"), () -> compat.showToast("b"),
                () -> tab.showToast("c"), () -> probe.showToast("d")};
        // bases[i] is the class whose static toast field is cleared before calls[i] runs, so each
        // run takes the path where no toast exists yet.
        Class<?>[] bases = {BaseActivity.class, BaseAppCompatActivity.class, BaseTabActivity.class, BaseFragment.class};
        for (int i = 0; i < calls.length; i++) {
            ReflectionHelpers.setStaticField(bases[i], "toast", null);
            Thread worker = new Thread(calls[i]);
            // The worker is a daemon so that a hung worker cannot keep the JVM alive after the
            // test fails.
            worker.setDaemon(true);
            worker.start();
            // join waits at most five seconds; a worker still alive after that means showToast
            // blocked off the main thread, and the failure message names that base.
            worker.join(5000);
            assertFalse(bases[i].getSimpleName(), worker.isAlive());
            // Idling lets any work the call queued for the main thread run before the latest toast
            // is read.
            Phone.idle();
            // For i = 2 the expected text is "abcd".substring(2, 3), which is "c", from the tab
            // screen.
            assertEquals("abcd".substring(i, i + 1), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void showSoftInputShowsTheKeyboardForTheFocusedField() {
        AppCompatScreen compat = Phone.open(AppCompatScreen.class, null);
        TabScreen tab = Phone.open(TabScreen.class, null);
        // The probe's entry reuses editor because the fragment lives in that activity, so the
        // keyboard it raises belongs to that window.
        Activity[] screens = {editor, compat, tab, editor};
        Runnable[] calls = {editor::showSoftInput, compat::showSoftInput, tab::showSoftInput, probe::showSoftInput};
        for (int i = 0; i < calls.length; i++) {
            View field = screens[i].findViewById(R.id.et_port);
            assertTrue(field.requestFocus());
            // The shadow's current focus is set by hand to match the focus request, so
            // getCurrentFocus on the activity also returns the field.
            shadowOf(screens[i]).setCurrentFocus(field);
            calls[i].run();
            InputMethodManager imm = (InputMethodManager) screens[i].getSystemService(Context.INPUT_METHOD_SERVICE);
            assertTrue("call " + i, shadowOf(imm).isSoftInputVisible());
            // Hiding the keyboard after each check stops the next iteration from passing on a
            // keyboard that was left open.
            imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
        }
    }

    @Test
    public void stickyHookOfAFragmentGetsOnlyStickyEvents() {
        // A normal post reaches receiveEvent only, so the sticky counter stays at zero.
        EventBusUtil.sendEvent(new Event(1, 0L, 0, 1));
        assertEquals(1, probe.events);
        assertEquals(0, probe.stickyEvents);

        Event sticky = new Event(1, 0L, 0, 2);
        // The sticky event is removed straight away so it does not stay cached in the default bus;
        // the probe has already received it once through its sticky hook.
        EventBus.getDefault().postSticky(sticky);
        EventBus.getDefault().removeStickyEvent(sticky);
        assertEquals(1, probe.stickyEvents);
    }
}
