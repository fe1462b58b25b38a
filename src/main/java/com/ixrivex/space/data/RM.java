/*
 * Holds app-wide resources as one instance: a worker pool, the database handle, an ID counter,
 * folder paths and tab labels, and a ContentObserver over the MediaStore image, audio and video
 * collections. initInstance must run before anything else, because M() returns null until then and
 * the database handle and counter are set there. onStartCreateFile then creates the app folders
 * and a help file once. onStartDbTimerWrite starts the periodic memory-to-database timer, makes
 * song thumbnails and registers the observer. After that, onChange sends each changed media URI to
 * queryMediaData, which adds, updates or deletes the matching DImage, DVideo or DSong record.
 */
package com.ixrivex.space.data;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.ixrivex.space.activity.BaseActivity;
import com.ixrivex.space.data.table.DSuper;
import com.ixrivex.space.data.table.data.DAtomicID;
import com.ixrivex.space.data.table.data.DImage;
import com.ixrivex.space.data.table.data.DSong;
import com.ixrivex.space.data.table.data.DVideo;
import com.ixrivex.space.db.DataBaseMgr;
import com.ixrivex.space.model.FileModel;
import com.ixrivex.space.model.SongModel;
import com.ixrivex.space.timer.MemoryToDatabaseData;
import com.ixrivex.space.util.AppManager;
import com.ixrivex.space.util.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 系统资源包含：图片，视频，音乐，文件，下载文件，我的空间等等
 */
public class RM extends ContentObserver {
    /**
     * The constants follow the same order as the labels in tabs. queryMediaData handles only
     * Image, Video and Music.
     */
    public enum ObserverEvent {
        Image,
        Video,
        Music,
        Document,
        ZipPackage,
        ApkPackage,
        DownloadDir,
        MySpace,
        PhoneSpace,
        TextMessage,
        Share,
    }
    /**
     * The fixed pool gets one thread per available processor.
     */
    private static final int worker_num = Runtime.getRuntime().availableProcessors();
    public ExecutorService worker = Executors.newFixedThreadPool(worker_num);
    private static boolean isInited = false;
    public static String DownloadFolder = "/Download";//手机文件路径
    public static String RootAppFolder = "/EasyFileTransfer";//手机文件路径
    /**
     * The paths are relative: UserFolder is "/Download/EasyFileTransfer". createNoviceUseFile puts
     * the SD root in front of it, while createFolder passes the paths to FileUtil unchanged.
     */
    public static String UserFolder = DownloadFolder + RootAppFolder;// 手机文件路径;
    public static String UploadFolder = RootAppFolder + "/临时文件";// 手机文件路径;
    public static String GuestFolder = DownloadFolder + "/访客目录";// 手机文件路径;

    /**
     * There are eleven labels, and each one lines up by position with the ObserverEvent constant
     * of the same index.
     */
    public static String tabs[] = {"照片", "视频", "音乐", "文档", "压缩包", "安装包", "下载目录", "我的空间", "手机存储", "文本消息", "分享中心"};
    public static String languages[] = {"English", "简体中文"};
    /**
     * Each code matches the entry of languages at the same index.
     */
    public static String langs[] = {"en", "zh"};

    private AtomicLong counter;
    private SQLiteDatabase db;
    private volatile static RM instance = null;

    public static RM M() {
        return instance;
    }

    /**
     * Only the first call has any effect; later calls return at once and keep the first handler.
     */
    public static void initInstance(Handler handler) {
        if (!isInited && instance == null) {
            isInited = true;
            instance = new RM(handler);
            // DataBaseMgr must already be set up, because the handle is read from it once and
            // getDb returns that value from then on.
            instance.db = DataBaseMgr.M().getDb();
            // The counter starts at the last stored id, so after an id of 41 the next createID
            // returns 42.
            instance.counter = new AtomicLong(DAtomicID.latestID());
        }
    }

    public static boolean isIsInited() {
        return isInited;
    }

    private RM(Handler handler) {
        super(handler);
    }

    /**
     * Each call increments the counter and stores the new value with t's collection name as a
     * DAtomicID record before returning it. That record lets initInstance pick up from this value
     * on the next start.
     */
    public <T extends DSuper> long createID(Class<T> t) {
        long val = counter.incrementAndGet();
        DAtomicID atomicID = new DAtomicID();
        atomicID.setId(val);
        atomicID.setClassName(DSuper.getCollectionName(t));
        DAtomicID.data().put(val, atomicID);
        return val;
    }

    private boolean isIndexed;

    /**
     * 创建文件夹*
     */
    private void createFolder() {
        // A folder is created only when it is missing. RootAppFolder comes before UploadFolder,
        // which lies under it.
        if (!FileUtil.checkFileExists(RootAppFolder)) {
            FileUtil.createDirectory(RootAppFolder);
        }

        if (!FileUtil.checkFileExists(UploadFolder)) {
            FileUtil.createDirectory(UploadFolder);
        }

        if (!FileUtil.checkFileExists(UserFolder)) {
            FileUtil.createDirectory(UserFolder);
        }

        if (!FileUtil.checkFileExists(GuestFolder)) {
            FileUtil.createDirectory(GuestFolder);
        }
    }

    /**
     * 创建使用说明*
     */
    private void createNoviceUseFile() {
        // The file is written only when it is absent, so a restart never overwrites it.
        String noviceUsePath = FileUtil.getSDRoot() + UserFolder + "/使用说明.txt";
        File file = new File(noviceUsePath);
        if (!file.exists()) {
            FileOutputStream output = null;
            try {
                output = new FileOutputStream(file);
                byte[] content = "轻松闪传是一款轻办法、轻娱乐的APP，可以帮助您通过浏览器处理手机上的文件".getBytes(StandardCharsets.UTF_8);
                output.write(content);
                output.close();
            } catch (FileNotFoundException e) {
                // The failure is rethrown unchecked, so a caller such as onStartCreateFile stops
                // before returning.
                throw new RuntimeException(e);
            } catch (IOException e) {
                // When a write fails, the stream is closed before the original error is rethrown.
                try {
                    output.close();
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
                throw new RuntimeException(e);
            }

        }
    }

    /**
     * The isIndexed flag and the lock together make the folder and file setup run once per
     * instance, even when called from several threads.
     */
    public synchronized void onStartCreateFile() {
        if (isIndexed) {
            return;
        }
        isIndexed = true;
        createFolder();
        createNoviceUseFile();
    }

    public void onStartDbTimerWrite() {
        // Each call starts another timer.
        startTask();

        {
            List<DSong> songs = SongModel.getIns().getSongs();
            // Thumbnails are built for every song already in SongModel before any change
            // notifications can arrive.
            for (DSong song : songs) {
                song.makeThumb();
            }
        }

        registerMediaObserver();
    }

    /**
     * 注册媒体库（照片、音乐、视频）变化观察者
     */
    private void registerMediaObserver() {
        // An activity must be current, since its content resolver is used to register.
        Context activity = AppManager.M().currentActivity();
        // With notifyForDescendants set to true, URIs of single items under each collection also
        // reach onChange.
        activity.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, this);
        activity.getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, this);
        activity.getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, this);
        System.out.println("已注册观察者");

    }

    /**
     * 取消注册观察者
     */
    private void unregisterMediaObserver(Context activity, ContentObserver observer) {
        activity.getContentResolver().unregisterContentObserver(observer);
        System.out.println("已注销观察者");
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);

        // The collection is matched by string prefix, so a URI outside the three registered
        // collections is ignored.
        if (uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
            System.out.println("照片数据发生变化的 URI: " + uri.toString());
            queryMediaData(ObserverEvent.Image, uri);
        } else if (uri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())) {
            System.out.println("音乐数据发生变化的 URI: " + uri.toString());
            queryMediaData(ObserverEvent.Music, uri);
        } else if (uri.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString())) {
            System.out.println("视频数据发生变化的 URI: " + uri.toString());
            queryMediaData(ObserverEvent.Video, uri);
        }

    }

    /**
     * 查询发生变化的媒体数据，新增、更新或删除对应的记录
     */
    private void queryMediaData(ObserverEvent event, Uri uri) {
        // The current activity must be a BaseActivity, or this cast throws.
        BaseActivity activity = (BaseActivity) AppManager.M().currentActivity();

        // Cursor2FileEntity reads every column of FileModel's projection.
        String[] projection = FileModel.getIns().projection;

        // An item URI returns at most its own row, while a collection URI returns every row in
        // that collection.
        Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            DSuper dSuper = null;
            while (cursor.moveToNext()) {
                // 创建媒体文件对象
                FileEntity inputModel = FileModel.Cursor2FileEntity(FileEntity.class, cursor, null);
                // Each row fetches or creates the record for its id with checkNew, copies the
                // row's fields into it, and then refreshes its session or thumbnail.
                if (inputModel != null) {
                    File file = new File(inputModel.getAbsoultePath());
                    // This asks the media scanner to rescan the file; the callback does nothing
                    // with the result.
                    MediaScannerConnection.scanFile(AppManager.M().currentActivity(), new String[]{file.getAbsolutePath()}, null, (path, scannedUri) -> {

                    });

                    if (event == ObserverEvent.Image) {
                        DImage dImage = DImage.checkNew(inputModel.getId());

                        FileModel.copyToChild(inputModel, dImage);
                        dImage.makeSession();

                        Log.d("queryContactData", "新增或更新了一张照片");
                    }
                    if (event == ObserverEvent.Video) {
                        DVideo dVideo = DVideo.checkNew(inputModel.getId());

                        FileModel.copyToChild(inputModel, dVideo);
                        dVideo.makeSession();

                        Log.d("queryContactData", "新增或更新了一张视频");
                    }
                    if (event == ObserverEvent.Music) {
                        DSong dSong = DSong.checkNew(inputModel.getId());

                        FileModel.copyToChild(inputModel, dSong);
                        dSong.makeThumb();

                        Log.d("queryContactData", "新增或更新了一张音乐");
                    }
                }
            }

            // 查询不到数据说明该媒体已被删除，取 URI 最后一段作为 id；集合地址（批量变化）没有 id
            if (cursor.getCount() == 0 && TextUtils.isDigitsOnly(uri.getLastPathSegment())) {
                // The segment is digits only, so parseInt succeeds. For example,
                // ".../images/media/57" with no rows gives delId 57, and DImage 57 is deleted if
                // it is stored.
                int start = uri.toString().lastIndexOf("/");
                String id = uri.toString().substring(start + 1);
                int delId = Integer.parseInt(id);

                if (event == ObserverEvent.Image) {
                    dSuper = DImage.data(delId);
                }
                if (event == ObserverEvent.Video) {
                    dSuper = DVideo.data(delId);
                }
                if (event == ObserverEvent.Music) {
                    dSuper = DSong.data(delId);
                }

                if (dSuper != null) {
                    dSuper.delete();
                    Log.d("queryContactData", "删除了" + id);
                }
            }
            // The cursor is closed only after both the update loop and the delete check have used
            // it.
            cursor.close();
        }

    }

    private void startTask() {
        Timer timerScanMemory = new Timer();
        // MemoryToDatabaseData first runs 3000 ms after scheduling and then every 1000 ms on the
        // Timer's own thread.
        timerScanMemory.schedule(new MemoryToDatabaseData(), 3000, 1000);
    }

    public SQLiteDatabase getDb() {
        return db;
    }

    private void clearAllDB() {


    }
}
