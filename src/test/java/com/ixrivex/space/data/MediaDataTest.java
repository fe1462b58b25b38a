/*
 * Checks media records against a fresh temporary folder that is set up as mounted external
 * storage. It covers thumbnails from DImage and DVideo, the week-based section each record takes
 * from its update time, change URIs passed to RM.M().onChange, and filling a record from a cursor
 * row. phone() runs before every test: it points storage at the folder, turns file access on,
 * registers the media provider over that folder and builds SetupActivity. The jpeg and write
 * helpers then place files below the root, and the tests read them back through the record
 * classes.
 */
package com.ixrivex.space.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentUris;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;

import com.ixrivex.space.Phone;
import com.ixrivex.space.activity.SetupActivity;
import com.ixrivex.space.data.table.DSuper;
import com.ixrivex.space.data.table.data.DImage;
import com.ixrivex.space.data.table.data.DPlayUser;
import com.ixrivex.space.data.table.data.DVideo;
import com.ixrivex.space.decode.mp3.MediaInfoHandler;
import com.ixrivex.space.model.FileModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import phone.MediaStoreProvider;

/** Media records (DImage, DVideo), the media-store observer RM and row loading, over a storage folder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaDataTest {
    /**
     * A new temporary folder for each test, used as the external storage root; every helper path
     * is taken relative to it.
     */
    private File root;

    @Before
    public void phone() throws Exception {
        root = Files.createTempDirectory("media").toFile();
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Phone.filesAccess(true);
        // The provider is registered over the same folder, so files written below can be found by
        // path, as queryMediaIdByAbsPath does in observerTakesChanges.
        MediaStoreProvider.register(root);
        // Built only after storage, its mounted state and file access are set, so its setup runs
        // against the prepared folder.
        Robolectric.buildActivity(SetupActivity.class).setup();
    }

    /**
     * Writes a solid blue w×h JPEG at quality 90 below the root and returns that file.
     */
    private File jpeg(String path, int w, int h) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return write(path, out.toByteArray());
    }

    private File write(String path, byte[] data) throws Exception {
        File file = new File(root, path);
        // Creates parent folders such as Pictures or Movies, which the fresh root lacks.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    @Test
    public void thumbnails() throws Exception {
        DImage square = new DImage();
        square.setAbsoultePath(jpeg("Pictures/square.jpg", 100, 100).getPath());
        square.setWidth(100);
        square.setHeight(100);
        // The source is 100×100 and its recorded size is 100×100, so the thumbnail that is decoded
        // back must be 100 pixels wide.
        byte[] thumb = square.makeThumb();
        assertNotNull(thumb);
        assertEquals(100, BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getWidth());

        DImage bad = new DImage();
        // Text bytes under a .jpg name: decoding fails, and the expected result is null, not an
        // exception.
        bad.setAbsoultePath(write("Pictures/bad.jpg", "not an image".getBytes()).getPath());
        assertNull(bad.makeThumb3());
        // A path under the root that was never written.
        assertNull(bad.createImageThumbnail(new File(root, "Pictures/none.jpg").getPath(), 50, 50));

        DVideo broken = new DVideo();
        // 1200 zero bytes under an .mp4 name give no readable video, so no frame can be taken and
        // the thumbnail is null.
        broken.setAbsoultePath(write("Movies/broken.mp4", new byte[1200]).getPath());
        assertNull(broken.makeThumb());
    }

    /**
     * Noon of the given day in the default time zone, in whole seconds, which is the unit these
     * tests pass to setUpdateTime. clear() zeroes the minutes, seconds and milliseconds first, and
     * noon keeps the instant well inside the day.
     */
    private static long seconds(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month, day, 12, 0);
        return cal.getTimeInMillis() / 1000;
    }

    @Test
    public void lastDaysOfDecemberInWeekOneGoWithTheNextYear() {
        // Dec 30, 2024 and Jan 2, 2025 lie in the same calendar week, the one holding Jan 1, 2025,
        // so both count as week 1 of 2025. Jan 3, 2024 is also in a week 1, but of 2024, so only a
        // section that includes the year keeps it apart.
        long[] days = {seconds(2024, Calendar.DECEMBER, 30), seconds(2025, Calendar.JANUARY, 2), seconds(2024, Calendar.JANUARY, 3)};
        long[] image = new long[3];
        long[] video = new long[3];
        String[] names = new String[3];
        for (int i = 0; i < 3; i++) {
            DImage d = new DImage();
            d.setUpdateTime(days[i]);
            d.makeSession();
            image[i] = d.getSection2();
            DVideo v = new DVideo();
            v.setGalleryName("Movies");
            v.setUpdateTime(days[i]);
            v.makeSession();
            video[i] = v.getSection2();
            names[i] = v.getSectionName2();
        }
        assertEquals(image[1], image[0]);
        assertNotEquals(image[2], image[0]);
        assertEquals(video[1], video[0]);
        assertNotEquals(video[2], video[0]);
        // one section, one name
        assertEquals(names[1], names[0]);
        assertNotEquals(names[2], names[0]);
    }

    @Test
    public void observerTakesChanges() throws Exception {
        // the whole collection changed and holds no video
        RM.M().onChange(false, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);

        // The photo is written after the collection-wide change. Its id is then looked up by path,
        // and the item URI built from that id is what onChange receives.
        File photo = jpeg("DCIM/Camera/new.jpg", 40, 30);
        long id = FileModel.getIns().queryMediaIdByAbsPath(photo.getPath());
        RM.M().onChange(false, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));
        assertEquals(photo.getPath(), DImage.data(id).getAbsoultePath());
    }

    @Test
    public void rowsAndTags() throws Exception {
        // an object field saved as null is stored as ""
        MatrixCursor row = new MatrixCursor(new String[]{"account", "userMaster"});
        row.addRow(new Object[]{"admin", ""});
        row.moveToFirst();
        DPlayUser user = new DPlayUser();
        DSuper.cursor2DSuper(row, user);
        // The empty string read from the row comes back as null, not as an empty object.
        assertNull(user.getUserMaster());

        // 400 zero bytes hold no MP3 frames or tags, yet handle is still expected to record the
        // file's absolute path under PATH.
        File mp3 = write("Music/a.mp3", new byte[400]);
        MediaInfoHandler info = new MediaInfoHandler();
        info.handle(mp3);
        assertEquals(mp3.getAbsolutePath(), info.getMediaInfo().get("PATH"));
    }
}
