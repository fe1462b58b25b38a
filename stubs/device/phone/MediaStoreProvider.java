// Stands in for Android's media store (part of the OS, not of the app); written for this project.
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.mpatric.mp3agic.Mp3File;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.scale.ColorUtil;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * ContentProvider for authority "media" over the files under the storage folder. Every query
 * scans the folder afresh into an in-memory SQLite table, so selection, arguments and sort order
 * are applied as SQL. Ids stay the same per path for the life of the JVM.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final int NONE = 0, IMAGE = 1, AUDIO = 2, VIDEO = 3;
    private static final List<String> MP4_FAMILY = Arrays.asList("mp4", "m4a", "3gp", "mov");
    // ThumbnailUtils' MINI_KIND size.
    private static final int MINI_W = 512, MINI_H = 384;

    private static File root;
    // path -> {id, date_added}, numbered in first-seen order
    private static final Map<String, long[]> IDS = new HashMap<>();
    private static long lastId;

    private SQLiteDatabase db;
    // "path|size|mtime" -> {duration ms, width, height}, 0 where unknown; read once per file version
    private final Map<String, long[]> meta = new HashMap<>();

    /** Installs the provider over storageRoot; call once the Robolectric application exists. */
    public static void register(File storageRoot) {
        root = storageRoot.getAbsoluteFile();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT,"
                + " relative_path TEXT, bucket_id INTEGER, bucket_display_name TEXT, date_added INTEGER,"
                + " date_modified INTEGER, date_expires INTEGER, mime_type TEXT, _size INTEGER,"
                + " media_type INTEGER, duration INTEGER, width INTEGER, height INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        MatrixCursor out;
        synchronized (MediaStoreProvider.class) {
            scan();
            try (Cursor c = db.query("files", projection, where, args.toArray(new String[0]), null, null, sortOrder)) {
                out = new MatrixCursor(c.getColumnNames(), c.getCount());
                while (c.moveToNext()) {
                    Object[] row = new Object[c.getColumnCount()];
                    for (int i = 0; i < row.length; i++) {
                        int t = c.getType(i);
                        row[i] = t == Cursor.FIELD_TYPE_INTEGER ? (Object) c.getLong(i)
                                : t == Cursor.FIELD_TYPE_FLOAT ? (Object) c.getDouble(i)
                                : t == Cursor.FIELD_TYPE_BLOB ? c.getBlob(i) : c.getString(i);
                    }
                    out.addRow(row);
                }
            }
        }
        out.setNotificationUri(getContext().getContentResolver(), uri);
        return out;
    }

    /** Deletes the files of the rows the URI and selection name; observers hear of each. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        List<Uri> changed = new ArrayList<>();
        int count = 0;
        synchronized (MediaStoreProvider.class) {
            scan();
            try (Cursor c = db.query("files", new String[]{"_id", "_data", "media_type"}, where,
                    args.toArray(new String[0]), null, null, null)) {
                while (c.moveToNext()) {
                    if (!new File(c.getString(1)).delete()) continue;
                    count++;
                    long id = c.getLong(0);
                    int type = c.getInt(2);
                    changed.add(ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id));
                    Uri media = type == IMAGE ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            : type == AUDIO ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                            : type == VIDEO ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : null;
                    if (media != null) changed.add(ContentUris.withAppendedId(media, id));
                }
            }
        }
        for (Uri u : changed) getContext().getContentResolver().notifyChange(u, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor c = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return c.getCount() == 1 && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Unlike Android's media store, which accepts new rows from apps (for example an image
        // saved into the Pictures collection), this stub refuses every insert and throws.
        throw new UnsupportedOperationException("the media store stand-in is read-only: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Android's media store lets apps change a row's columns, such as its display name or
        // relative path; this stub throws on every update instead.
        throw new UnsupportedOperationException("the media store stand-in is read-only: " + uri);
    }

    /**
     * The rows a URI names: content://media/VOLUME/file, /downloads, /images/media, /audio/media or
     * /video/media, each optionally followed by an id. Only the external volume holds files.
     */
    private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        List<String> seg = uri.getPathSegments();
        if (seg.size() < 2) throw new IllegalArgumentException("Unknown URI " + uri);
        String volume = seg.get(0);
        // Only the external volumes hold rows here; any other volume name matches nothing, while
        // on Android the internal volume lists the system's own sounds.
        StringBuilder w = new StringBuilder(volume.equals("external") || volume.equals("external_primary") ? "1" : "0");
        int idAt = 2;
        switch (seg.get(1)) {
            case "file":
                break;
            case "downloads":
                w.append(" AND relative_path LIKE 'Download/%'");
                break;
            case "images":
            case "audio":
            case "video":
                if (seg.size() < 3 || !seg.get(2).equals("media")) throw new IllegalArgumentException("Unknown URI " + uri);
                w.append(" AND media_type = ").append(seg.get(1).equals("images") ? IMAGE : seg.get(1).equals("audio") ? AUDIO : VIDEO);
                idAt = 3;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (seg.size() > idAt) {
            w.append(" AND _id = ?");
            args.add(seg.get(idAt));
        }
        if (selection != null && !selection.isEmpty()) {
            w.append(" AND (").append(selection).append(')');
            if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        }
        return w.toString();
    }

    private void scan() {
        db.delete("files", null, null);
        if (root == null) return;
        db.beginTransaction();
        try {
            walk(root, false);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // Media in a hidden folder or one holding ".nomedia" stays out of the media collections.
    private void walk(File dir, boolean hidden) {
        File[] list = dir.listFiles();
        if (list == null) return;
        Arrays.sort(list);
        boolean hide = hidden || new File(dir, ".nomedia").exists() || (!dir.equals(root) && dir.getName().startsWith("."));
        for (File f : list) {
            if (f.isDirectory()) walk(f, hide);
            else if (f.isFile()) db.insert("files", null, row(f, dir, hide || f.getName().startsWith(".")));
        }
    }

    private ContentValues row(File f, File dir, boolean hide) {
        String path = f.getAbsolutePath();
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (mime == null) mime = "application/octet-stream";
        int type = hide ? NONE : mime.startsWith("image/") ? IMAGE : mime.startsWith("audio/") ? AUDIO
                : mime.startsWith("video/") ? VIDEO : NONE;
        long[] id = IDS.get(path);
        if (id == null) IDS.put(path, id = new long[]{++lastId, System.currentTimeMillis() / 1000});
        String rel = root.toPath().relativize(dir.toPath()).toString();
        ContentValues v = new ContentValues();
        v.put("_id", id[0]);
        v.put("_data", path);
        v.put("_display_name", name);
        v.put("title", dot > 0 ? name.substring(0, dot) : name);
        v.put("relative_path", rel.isEmpty() ? "/" : rel + "/");
        v.put("bucket_id", dir.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
        v.put("bucket_display_name", rel.isEmpty() ? null : dir.getName());
        v.put("date_added", id[1]);
        v.put("date_modified", f.lastModified() / 1000);
        v.put("mime_type", mime);
        v.put("_size", f.length());
        v.put("media_type", type);
        if (type != NONE) {
            long[] m = meta(f, type, ext);
            if (m[0] > 0) v.put("duration", m[0]);
            if (m[1] > 0) v.put("width", m[1]);
            if (m[2] > 0) v.put("height", m[2]);
        }
        return v;
    }

    private long[] meta(File f, int type, String ext) {
        String key = f.getAbsolutePath() + '|' + f.length() + '|' + f.lastModified();
        long[] m = meta.get(key);
        if (m == null) {
            meta.put(key, m = read(f, type, ext));
            if (type == VIDEO && m[0] > 0) frame(f, m[0]);
        }
        return m;
    }

    // {duration ms, width, height} as the file tells them; 0 where it does not.
    private static long[] read(File f, int type, String ext) {
        long[] m = new long[3];
        try {
            if (type == IMAGE) {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(f.getPath(), o);
                m[1] = Math.max(o.outWidth, 0);
                m[2] = Math.max(o.outHeight, 0);
            } else if (ext.equals("mp3")) {
                m[0] = new Mp3File(f.getPath()).getLengthInMilliseconds();
            } else if (MP4_FAMILY.contains(ext)) {
                try (FileChannelWrapper ch = NIOUtils.readableChannel(f)) {
                    MP4Demuxer d = MP4Demuxer.createMP4Demuxer(ch);
                    m[0] = d.getMovie().getDuration() * 1000 / d.getMovie().getTimescale();
                    if (type == VIDEO && d.getVideoTrack() != null) {
                        Size s = d.getVideoTrack().getMeta().getVideoCodecMeta().getSize();
                        m[1] = s.getWidth();
                        m[2] = s.getHeight();
                    }
                }
            }
        } catch (Exception e) {
            // An unreadable file keeps the unknown values, as the real scanner leaves them empty.
        }
        return m;
    }

    /**
     * ThumbnailUtils.createVideoThumbnail reads the frame at half the duration from
     * MediaMetadataRetriever, whose shadow is fed here with a frame jcodec decodes. For a video at
     * least the mini size it would ask for a scaled frame through a native call the shadow does not
     * cover, so it gets the frame already scaled below that size, and that size as the video's.
     */
    private void frame(File f, long durationMs) {
        String path = f.getAbsolutePath();
        try (FileChannelWrapper ch = NIOUtils.readableChannel(f)) {
            Picture p = FrameGrab.createFrameGrab(ch).seekToSecondSloppy(durationMs / 2000.0).getNativeFrame();
            if (p == null) return;
            Picture rgb = Picture.create(p.getWidth(), p.getHeight(), ColorSpace.RGB);
            ColorUtil.getTransform(p.getColor(), ColorSpace.RGB).transform(p, rgb);
            int w = p.getCroppedWidth(), h = p.getCroppedHeight();
            byte[] d = rgb.getPlaneData(0);
            int[] px = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int i = (y * p.getWidth() + x) * 3;
                    px[y * w + x] = 0xff000000 | (d[i] + 128) << 16 | (d[i + 1] + 128) << 8 | (d[i + 2] + 128);
                }
            }
            Bitmap b = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
            if (w >= MINI_W || h >= MINI_H) {
                float s = Math.min((MINI_W - 1f) / w, (MINI_H - 1f) / h);
                b = Bitmap.createScaledBitmap(b, Math.max(1, (int) (w * s)), Math.max(1, (int) (h * s)), true);
            }
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(b.getWidth()));
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(b.getHeight()));
            ShadowMediaMetadataRetriever.addFrame(path, durationMs * 1000 / 2, b);
        } catch (Exception e) {
            // A video jcodec cannot decode gets no frame, like a file the real retriever rejects.
        }
    }
}
