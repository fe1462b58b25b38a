/*
 * Robolectric tests drive MyActivity's received-files tab through real HTTP uploads over a socket
 * to the app's server. They also cover DUploadFile records in the store and database, and the rows
 * of the UploadFileCardFragment's RecyclerView. Each test builds the activity, then changes files
 * or records, sends an event or pauses and resumes. It then polls with waitFor, which idles the
 * main looper between checks because results come from server threads and from the database timer.
 * The helpers list, rows and row read the tab's adapter data and laid-out item views, and records
 * queries the UploadFile table directly. setUp points external storage at a shadow folder under
 * root before any activity is built.
 */
package com.ixrivex.space.tabs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.ixrivex.space.Phone;
import com.ixrivex.space.R;
import com.ixrivex.space.activity.MyActivity;
import com.ixrivex.space.data.RM;
import com.ixrivex.space.data.table.data.DPlayUser;
import com.ixrivex.space.data.table.data.DUploadFile;
import com.ixrivex.space.fragment.UploadFileCardFragment;
import com.ixrivex.space.permisson.UserPermissions;
import com.ixrivex.space.udpserver.UdpSendReceive;
import com.ixrivex.space.util.DateTime;
import com.ixrivex.space.util.FileUtil;
import com.ixrivex.space.util.eventbus.Event;
import com.ixrivex.space.util.eventbus.EventBusUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Supplier;

import phone.MediaStoreProvider;

/** The received-files tab, with the upload progress path (event 1003). */
@RunWith(RobolectricTestRunner.class)
public class ReceivedFilesTabTest {
    /**
     * Bytes in a mebibyte; the big upload announces 4 * MB, which is over the size at which the
     * progress panel shows, while the 1000-byte upload is not.
     */
    private static final int MB = 1024 * 1024;
    /**
     * External storage root set in setUp; tests write Download/ files and the user folder under
     * it, and the media store is registered on it.
     */
    private File root;

    @Before
    public void setUp() throws Exception {
        // Set before any activity is built so the app's UDP code uses the loopback address.
        UdpSendReceive.broadcastAddress = "127.0.0.1";
        root = ShadowEnvironment.addExternalDir("storage");
        // Both the directory and the mounted state are set so the app sees external storage as
        // present and usable.
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        Phone.filesAccess(true);
        // Registered on root so media store queries see the files the tests write there.
        MediaStoreProvider.register(root);
        UserPermissions.IP.setFirstInstalled(app);
        // the storage folder and the records of an earlier test are still there
        DUploadFile.data().setAllDeleted();
    }

    @Test
    public void uploadsShowProgressAndLandNewestFirst() throws Exception {
        // The free port is stored in user 1's record before the activity starts, so the server
        // switched on below listens where connect dials.
        int port = Phone.freePort();
        DPlayUser.data(1L).setPort(port);
        MyActivity a = Robolectric.buildActivity(MyActivity.class).setup().get();
        // Created up front because uploaded rows are expected to show paths under RM.UserFolder.
        new File(root, RM.UserFolder).mkdirs();
        // Turning the switch on starts the HTTP server; it may not be listening yet, which is why
        // connect retries.
        a.findViewById(R.id.sw_httpEnable).performClick();
        View panel = a.findViewById(R.id.llt_uploading);

        // a small file lands without progress
        try (Socket s = connect(port)) {
            // head writes only the request line and headers; the body that follows must match its
            // Content-Length of 1000 for the server to answer.
            s.getOutputStream().write(head("a.txt", 1000));
            s.getOutputStream().write(new byte[1000]);
            // status blocks for the status line, up to 10 s, so the server has finished with the
            // upload before the row is awaited.
            assertTrue(status(s).contains(" 200 "));
        }
        // The supplier gives null to keep polling and true once the row is in the adapter.
        waitFor(() -> rows(a).size() == 1 ? true : null);
        // A 1000-byte upload leaves the progress panel hidden.
        assertEquals(View.GONE, panel.getVisibility());
        // The pause also gives the second upload a later time than a.txt, which decides the sort
        // order checked below.
        Thread.sleep(1100); // upload times are in seconds

        // over 3 MB: the panel shows the progress while the body comes in
        try (Socket s = connect(port)) {
            OutputStream o = s.getOutputStream();
            // Content-Length announces 4 MB but only 1 MB is written and flushed, leaving the
            // server mid-body while the panel is checked.
            o.write(head("big.bin", 4 * MB));
            o.write(new byte[MB]);
            o.flush();
            waitFor(() -> panel.getVisibility() == View.VISIBLE ? true : null);
            assertEquals("big.bin", text(panel, R.id.tv_filetitle));
            // Only the prefix is compared because the received count changes as bytes arrive.
            assertTrue(text(panel, R.id.tv_received).startsWith("已接收:"));
            // The size line comes from the announced length, 4 * MB, formatted by FileUtil.
            assertEquals("大小:" + FileUtil.formatFileSize(4 * MB), text(panel, R.id.tv_size));
            // The remaining 3 MB completes the body: 1 MB + 3 MB = 4 MB as announced.
            o.write(new byte[3 * MB]);
            assertTrue(status(s).contains(" 200 "));
        }
        // Both are awaited together: the panel hides and the second row appears once the upload
        // lands.
        waitFor(() -> panel.getVisibility() == View.GONE && rows(a).size() == 2 ? true : null);
        // Newest first: big.bin landed at least a second after a.txt, so it is at index 0 and
        // a.txt at index 1.
        assertEquals("big.bin", rows(a).get(0).getFileName());
        View row = row(a, 0);
        // The row shows the path from the storage root, here RM.UserFolder + "/big.bin", not the
        // absolute path.
        assertEquals(RM.UserFolder + "/big.bin", text(row, R.id.tv_absoultePath));
        assertEquals(FileUtil.formatFileSize(4 * MB), text(row, R.id.tv_size));
        assertEquals("a.txt", rows(a).get(1).getFileName());
    }

    @Test
    public void deleteAsksThenRemovesTheRowAndTheRecord() throws Exception {
        MyActivity a = Robolectric.buildActivity(MyActivity.class).setup().get();
        // files listed before it in the media store, so its media id is not the record's id
        for (String name : new String[]{"a1", "a2", "a3"}) {
            File other = new File(root, "Download/" + name + ".txt");
            other.getParentFile().mkdirs();
            Files.write(other.toPath(), "x".getBytes(UTF_8));
        }
        File f = new File(root, "Download/note.txt");
        Files.write(f.toPath(), "hi".getBytes(UTF_8));
        // The record gets a fresh id from RM and the current upload time; put keys the store by
        // the file path, and only the timer writes it to the database.
        DUploadFile rec = new DUploadFile();
        rec.setId(RM.M().createID(DUploadFile.class));
        rec.setAbsoultePath(f.getPath());
        rec.setUploadTime(DateTime.time());
        DUploadFile.data().put(f.getPath(), rec);
        waitFor(() -> records(f) == 1 ? true : null); // written by the database timer
        EventBusUtil.sendEvent(new Event(2236961, 1001L, 1, 1001)); // as a landed upload does
        waitFor(() -> rows(a).size() == 1 ? true : null);
        // The .txt suffix picks the text-snippet icon; the shadow reports which drawable resource
        // the image was created from.
        assertEquals(R.drawable.text_snippet_24px,
                shadowOf(((ImageView) row(a, 0).findViewById(R.id.iv_filesuffix)).getDrawable()).getCreatedFromResId());

        // The first tap only opens the confirmation dialog.
        row(a, 0).findViewById(R.id.btn_delete).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.suredeletfile), text(d.findViewById(android.R.id.content), R.id.tv_content));
        // Cancel keeps the row.
        d.findViewById(R.id.btn_cancel).performClick();
        assertEquals(1, rows(a).size());
        // A second tap opens a new dialog, so getLatestDialog is read again.
        row(a, 0).findViewById(R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        // The row goes at once on confirm, while the database row is removed later, which is why
        // the record count is polled.
        assertEquals(0, rows(a).size());
        waitFor(() -> records(f) == 0 ? true : null);
    }

    @Test
    public void rowsFollowChangesMadeElsewhereAndDeleteRemovesTheTappedRow() throws Exception {
        // The controller is kept so the test can pause and resume the activity.
        ActivityController<MyActivity> c = Robolectric.buildActivity(MyActivity.class).setup();
        MyActivity a = c.get();
        long t = DateTime.time();
        // Upload times t - 3 and t - 2 make newer.txt the newest, so it is expected at index 0.
        DUploadFile older = record("older.txt", t - 3), newer = record("newer.txt", t - 2);
        EventBusUtil.sendEvent(new Event(2236961, 1001L, 1, 1001));
        waitFor(() -> rows(a).size() == 2 ? true : null);
        assertEquals("newer.txt", rows(a).get(0).getFileName());
        assertEquals(newer.getTitle(), text(row(a, 0), R.id.tv_filetitle));

        // the newer file is removed from the phone's storage; the tab shows it gone on resume
        new File(newer.getAbsoultePath()).delete();
        // No event is sent here; only the pause and resume cycle can make the tab drop the missing
        // file.
        c.pause().resume();
        // Idling lets work queued by the resume finish before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows(a).size());
        assertEquals(older.getTitle(), text(row(a, 0), R.id.tv_filetitle));

        // the older row is tapped for deletion while an upload lands
        row(a, 0).findViewById(R.id.btn_delete).performClick();
        // landed.txt gets t - 1, the newest time, so after the event the list becomes [landed,
        // older] while the dialog is still open.
        DUploadFile landed = record("landed.txt", t - 1);
        EventBusUtil.sendEvent(new Event(2236961, 1001L, 1, 1001));
        waitFor(() -> rows(a).size() == 2 ? true : null);
        // Confirm must remove the record the dialog was opened for, older.txt, even though the
        // tapped position 0 now holds landed.txt.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertTrue(older.isDeleted());
        assertFalse(landed.isDeleted());
        // Only landed.txt remains.
        assertEquals(1, rows(a).size());
        assertEquals("landed.txt", rows(a).get(0).getFileName());
    }

    @Test
    public void aReCreatedTabStillTakesItsUpdates() throws Exception {
        ActivityController<MyActivity> c = Robolectric.buildActivity(MyActivity.class).setup();
        // rotation: the system re-creates the screen and its tabs from the saved state
        c.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The record is made after re-creation, so its row can only come from the new tab handling
        // the event.
        record("after.txt", DateTime.time());
        EventBusUtil.sendEvent(new Event(2236961, 1001L, 1, 1001)); // as a landed upload does
        waitFor(() -> rows(c.get()).size() == 1 ? true : null);
        assertEquals("after.txt", rows(c.get()).get(0).getFileName());
    }

    /** A received file in Download/ and its record. */
    private DUploadFile record(String name, long uploadTime) throws Exception {
        File f = new File(root, "Download/" + name);
        f.getParentFile().mkdirs();
        // Each file holds its own name as text, so none is empty.
        Files.write(f.toPath(), name.getBytes(UTF_8));
        DUploadFile rec = new DUploadFile();
        rec.setId(RM.M().createID(DUploadFile.class));
        rec.setAbsoultePath(f.getPath());
        rec.setUploadTime(uploadTime);
        DUploadFile.data().put(f.getPath(), rec);
        waitFor(() -> records(f) == 1 ? true : null); // written by the database timer
        return rec;
    }

    /**
     * Counts database rows for the path rather than store entries, so it shows what the timer has
     * written; the try block closes the cursor.
     */
    private static int records(File f) {
        try (android.database.Cursor c = RM.M().getDb().rawQuery("SELECT id FROM UploadFile WHERE absoultePath = ?",
                new String[]{f.getPath()})) {
            return c.getCount();
        }
    }

    /**
     * Builds only the request head; the caller must then write exactly length bytes of body. The
     * fname header carries the name that the rows later show.
     */
    private static byte[] head(String name, int length) {
        return ("POST /upload HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: application/octet-stream\r\n"
                + "fname: " + name + "\r\nContent-Length: " + length + "\r\n\r\n").getBytes(UTF_8);
    }

    /**
     * Retries every 100 ms while the server starts; when attempt 52 (i is 51) fails, its exception
     * is thrown, after about 5.1 s of sleeps.
     */
    private static Socket connect(int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (Exception e) {
                if (i > 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    /**
     * Reads only the status line, such as "HTTP/1.1 200 OK", which callers search for " 200 "; the
     * 10 s read timeout throws instead of hanging.
     */
    private static String status(Socket s) throws Exception {
        s.setSoTimeout(10000);
        return new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8)).readLine();
    }

    /**
     * Finds the tab among the activity's fragments by type and fails the test if none is attached.
     */
    private static RecyclerView list(MyActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof UploadFileCardFragment) return f.getView().findViewById(R.id.rcv_data);
        }
        throw new AssertionError("no received-files tab");
    }

    @SuppressWarnings("unchecked")
    private static List<DUploadFile> rows(MyActivity a) {
        return ((BaseQuickAdapter<DUploadFile, ?>) list(a).getAdapter()).getData();
    }

    /**
     * The list is measured and laid out at 1080x1920 so view holders exist for visible positions;
     * an unbound position gives null and fails on itemView.
     */
    private static View row(MyActivity a, int i) {
        RecyclerView rcv = list(a);
        rcv.measure(0, 0);
        rcv.layout(0, 0, 1080, 1920);
        return rcv.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the value is there (up to 20 s). */
    private static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null) return v;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }
}
