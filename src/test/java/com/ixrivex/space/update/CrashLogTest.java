/*
 * A single Robolectric test crashes a thread named udp-receive and follows the log CrashHandler
 * writes. It checks the log's name and text, the count on the settings screen, and the upload to
 * UpdateServerProcess, which stores the log under bugfiles/, and it checks that the local file is
 * then deleted. platformHandler installs a default handler once for the class that only records
 * exceptions, so passedOn shows what CrashHandler handed on. A second crash, made after consent
 * turned sending on, checks that its log is uploaded without the screen.
 */
package com.ixrivex.space.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixrivex.space.R;
import com.ixrivex.space.activity.SetupActivity;
import com.ixrivex.space.data.table.data.DPlayUser;
import com.ixrivex.space.util.CrashHandler;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Crash logs: an uncaught exception on an app thread is written under CrashHandler's
 * folder, counted by the settings screen and, on back and consent, sent to the update server's
 * stand-in and deleted; with sending on, CrashHandler sends it at once.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {

    /**
     * One folder for the whole class; received() looks for uploaded logs under its bugfiles/
     * folder.
     */
    @ClassRule
    public static TemporaryFolder serverDir = new TemporaryFolder();

    /**
     * A copy-on-write list, because crashing threads add to it while the test thread reads it.
     */
    private static final List<Throwable> passedOn = new CopyOnWriteArrayList<>();

    /** Stands for the platform's handler (which would end the process); CrashHandler chains to it. */
    @BeforeClass
    public static void platformHandler() {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
    }

    /**
     * join waits for the thread, and so for the uncaught-exception handling that runs on it,
     * before the test reads the log folder.
     */
    private static void crashOnAppThread(String message) throws InterruptedException {
        Thread t = new Thread(() -> {
            throw new IllegalStateException(message);
        }, "udp-receive");
        t.start();
        t.join();
    }

    private static File received(String name) {
        return new File(serverDir.getRoot(), "bugfiles/" + name);
    }

    @Test
    public void crashIsWrittenCountedSentAndDeleted() throws Exception {
        try (UpdateServerProcess server = new UpdateServerProcess(serverDir.getRoot(), "1.0", "")) {
            File logs = new File(CrashHandler.getInstance().getmLogPath());
            // Sending is off, so the first crash is only written to disk.
            DPlayUser.data(1L).setEnableSendBugFile(false);
            crashOnAppThread("not a device announcement");
            // One exception reached the recording handler, so the crash was handed on once.
            assertEquals(1, passedOn.size());
            File[] written = logs.listFiles();
            assertEquals(1, written.length);
            File log = written[0];
            // The name is crash-, then digits and dashes, then .txt.
            assertTrue(log.getName().matches("crash-[-0-9]+\\.txt"));
            String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
            assertTrue(text.contains("IllegalStateException: not a device announcement"));
            assertFalse("sent while sending is off", received(log.getName()).exists());

            SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
            String count = ((TextView) setup.findViewById(R.id.tv_sendBugFileLogInfos)).getText().toString();
            // The count line starts with the total label, then 1, then the file label.
            assertTrue(count, count.startsWith(setup.getString(R.string.total) + 1 + setup.getString(R.string.file)));
            setup.findViewById(R.id.iv_back).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            List<Fragment> sheets = setup.getSupportFragmentManager().getFragments();
            // The newest fragment is the sheet shown after back; its authorize button gives
            // consent and starts the upload.
            sheets.get(sheets.size() - 1).getView().findViewById(R.id.authorize_button).performClick();
            UpdateCheckTest.waitFor("upload", () -> received(log.getName()).isFile());
            assertEquals(text, new String(Files.readAllBytes(received(log.getName()).toPath()), "UTF-8"));
            // The uploaded log is deleted locally, and consent turned sending on for user 1.
            assertFalse(log.exists());
            assertTrue(DPlayUser.data(1L).getEnableSendBugFile());

            // sending is on now: the next crash goes out from CrashHandler itself
            Thread.sleep(1000);
            crashOnAppThread("second");
            // The first log was deleted after its upload, so the only file now is the second
            // crash's log.
            File second = logs.listFiles()[0];
            UpdateCheckTest.waitFor("upload", () -> received(second.getName()).isFile());
        }
    }
}
