/*
 * Robolectric tests drive MyActivity's text-messages tab through its input, submit button and row
 * buttons, covering send, edit, copy and delete. They also check that the tab follows DMessage
 * changes made outside it. Outside changes are made by push, which stores a DMessage, sends an
 * event and idles the main looper, so the tab's reload has run before the caller reads rows. open
 * and Phone.start build the activity, and tab finds the TextMessageCardFragment's view. rows and
 * row read its adapter data and laid-out item views. setUp clears the message store before each
 * test and tearDown calls Phone.tearDown after it.
 */
package com.ixrivex.space.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.ixrivex.space.Phone;
import com.ixrivex.space.R;
import com.ixrivex.space.activity.MyActivity;
import com.ixrivex.space.data.RM;
import com.ixrivex.space.data.table.data.DMessage;
import com.ixrivex.space.fragment.TextMessageCardFragment;
import com.ixrivex.space.udpserver.UdpSendReceive;
import com.ixrivex.space.util.DateTime;
import com.ixrivex.space.util.eventbus.Event;
import com.ixrivex.space.util.eventbus.EventBusUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The text-messages tab. */
@RunWith(RobolectricTestRunner.class)
public class TextMessagesTabTest {

    @Before
    public void setUp() {
        // the messages of an earlier test are still in the memory store
        DMessage.data().setAllDeleted();
    }

    @After
    public void tearDown() {
        Phone.tearDown();
    }

    @Test
    public void sendEditCopyAndDeleteMessages() {
        // This test builds the activity itself, so it sets the same address and storage that open
        // sets.
        UdpSendReceive.broadcastAddress = "127.0.0.1";
        ShadowEnvironment.setExternalStorageDirectory(ShadowEnvironment.addExternalDir("sdcard").toPath());
        MyActivity a = Robolectric.buildActivity(MyActivity.class).setup().get();
        // Idling lets work queued during setup finish before the tab's views are read.
        shadowOf(Looper.getMainLooper()).idle();
        View tab = tab(a);
        EditText edit = tab.findViewById(R.id.edit_text);
        Button submit = tab.findViewById(R.id.btn_submit);

        // Whitespace-only input is refused: nothing is stored.
        edit.setText("   ");
        submit.performClick();
        assertEquals(0, DMessage.data().size());

        edit.setText("hello");
        submit.performClick();
        // The new message's id is kept so its store entry can be checked after the edit and the
        // delete.
        DMessage first = rows(tab).get(0);
        assertEquals("hello", DMessage.data(first.getId()).getMessage());
        assertEquals("hello", text(row(tab, 0), R.id.tv_content2));
        // A successful send empties the input.
        assertEquals("", edit.getText().toString());

        // Edit copies the row's text into the input and switches the button to its edit label, so
        // the next submit changes that message instead of adding one.
        row(tab, 0).findViewById(R.id.btn_edit).performClick();
        assertEquals("hello", edit.getText().toString());
        assertEquals("修改", submit.getText().toString());
        edit.setText("hello again");
        submit.performClick();
        // Same id, new text: the edit updated the stored message in place.
        assertEquals("hello again", DMessage.data(first.getId()).getMessage());
        assertEquals("hello again", text(row(tab, 0), R.id.tv_content2));

        // after an edit the button sends again
        edit.setText("second");
        // The button is back in send mode, so this adds a second message, shown below the first at
        // index 1.
        submit.performClick();
        assertEquals(2, DMessage.data().size());
        assertEquals("second", text(row(tab, 1), R.id.tv_content2));

        // Copy puts the row's text on the clipboard and confirms with a toast.
        row(tab, 0).findViewById(R.id.btn_copy).performClick();
        ClipboardManager cm = a.getSystemService(ClipboardManager.class);
        assertEquals("hello again", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.copysuccess), ShadowToast.getTextOfLatestToast());

        // Delete asks first; confirm removes the store entry and the row, leaving "second" at
        // index 0.
        row(tab, 0).findViewById(R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertNull(DMessage.data(first.getId()));
        assertEquals(1, rows(tab).size());
        assertEquals("second", text(row(tab, 0), R.id.tv_content2));
    }

    @Test
    public void aReloadEndsThePendingEditSoTheNextSubmitSends() {
        ActivityController<MyActivity> c = open();
        View tab = tab(c.get());
        EditText edit = tab.findViewById(R.id.edit_text);
        Button submit = tab.findViewById(R.id.btn_submit);
        edit.setText("hello");
        submit.performClick();
        // The first message is put in edit mode before the screen is left.
        row(tab, 0).findViewById(R.id.btn_edit).performClick();

        // the screen is left and shown again: the list reloads and the edit is cancelled
        c.pause().resume();
        Phone.idle();
        // After the resume the button shows the send label again.
        assertEquals("发送", submit.getText().toString());
        edit.setText("second");
        submit.performClick();
        // Two messages rather than one edited show that the submit after the resume sent.
        assertEquals(2, DMessage.data().size());
        assertEquals(2, rows(tab).size());
    }

    @Test
    public void rowsFollowChangesMadeElsewhereAndDeleteRemovesTheTappedRow() {
        ActivityController<MyActivity> c = open();
        View tab = tab(c.get());
        long t = DateTime.time();
        // Create times t - 3 to t - 1 list oldest first here, so "one" is at index 0.
        DMessage one = push("one", t - 3), two = push("two", t - 2), three = push("three", t - 1);
        assertEquals("one", text(row(tab, 0), R.id.tv_content2));

        // the web client deletes "one" (no event); the tab shows it gone when it resumes
        one.delete();
        c.pause().resume();
        Phone.idle();
        assertEquals("two", text(row(tab, 0), R.id.tv_content2));
        assertEquals("three", text(row(tab, 1), R.id.tv_content2));

        // "three" is tapped for deletion while the web client deletes "two" and pushes "four"
        row(tab, 1).findViewById(R.id.btn_delete).performClick();
        // Both changes happen while the dialog is open; push reloads the list from [two, three] to
        // [three, four], so index 1 now holds "four" while confirm must still delete "three".
        two.delete();
        push("four", t);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertNull(DMessage.data(three.getId()));
        assertEquals(1, rows(tab).size());
        assertEquals("four", rows(tab).get(0).getMessage());
    }

    @Test
    public void aReCreatedTabStillTakesItsUpdates() {
        ActivityController<MyActivity> c = open();
        // rotation: the system re-creates the screen and its tabs from the saved state
        c.recreate();
        Phone.idle();
        View tab = tab(c.get());
        // setUp cleared the store, so the new tab starts empty.
        assertEquals(0, rows(tab).size());
        push("from the web", DateTime.time());
        // No wait is needed: push has already idled the looper after sending its event.
        assertEquals(1, rows(tab).size());
        assertEquals("from the web", text(row(tab, 0), R.id.tv_content2));
    }

    /**
     * Sets the app's broadcast address and external storage before Phone.start builds MyActivity.
     */
    private static ActivityController<MyActivity> open() {
        UdpSendReceive.broadcastAddress = "127.0.0.1";
        ShadowEnvironment.setExternalStorageDirectory(ShadowEnvironment.addExternalDir("sdcard").toPath());
        return Phone.start(MyActivity.class, null);
    }

    /** A message pushed from the web client, as MessageAppHandler stores and announces it. */
    private static DMessage push(String text, long createTime) {
        DMessage msg = new DMessage();
        msg.setId(RM.M().createID(DMessage.class));
        msg.setItemType(1);
        msg.setType(1);
        msg.setMessage(text);
        msg.setAbsoultePath("");
        msg.setCreateTime(createTime);
        DMessage.data().put(msg.getId(), msg);
        // The event makes the tab reload; idling runs that reload, so callers can read the rows at
        // once.
        EventBusUtil.sendEvent(new Event(2236961, 1002L, 2, 3001));
        Phone.idle();
        return msg;
    }

    private static View tab(MyActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof TextMessageCardFragment) return f.getView();
        }
        throw new AssertionError("no text tab");
    }

    @SuppressWarnings("unchecked")
    private static List<DMessage> rows(View tab) {
        RecyclerView rcv = tab.findViewById(R.id.rcv_data);
        return ((BaseQuickAdapter<DMessage, ?>) rcv.getAdapter()).getData();
    }

    /**
     * The list is laid out at 1080x1920 so view holders exist; an unbound position gives null and
     * fails on itemView.
     */
    private static View row(View tab, int i) {
        RecyclerView rcv = tab.findViewById(R.id.rcv_data);
        rcv.measure(0, 0);
        rcv.layout(0, 0, 1080, 1920);
        return rcv.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
