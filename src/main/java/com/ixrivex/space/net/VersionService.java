/*
 * Downloads an update package on a worker thread and reports its percentage both as events and in
 * a custom notification. onStartCommand accepts one URL at a time and sets up the notification
 * before the worker starts. download streams the body to disk and calls onProgress only when the
 * whole percentage changes. Then finish is posted to the main thread, where it clears the
 * notification, resets the busy flag, posts the result and stops the service. A failed download
 * removes the partial file and shows a toast instead.
 */
package com.ixrivex.space.net;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.ixrivex.space.R;
import com.ixrivex.space.util.EventUpdateInfo;
import com.ixrivex.space.util.eventbus.Event;
import com.ixrivex.space.util.eventbus.EventBusCode;
import com.ixrivex.space.util.eventbus.EventBusUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads the new version given by the extra "url" to Function_Utility.getUpgradePath(),
 * reporting progress (0..100) as DOWNLOAD_APP events and in a notification, then posts
 * DOWNLOAD_COMPLETE, offers the file for install and stops itself.
 */
public class VersionService extends Service {

    private static final String TAG = "VersionService";
    private static final String CHANNEL_ID = "VersionDownloadChannel";
    private static final int NOTIFY_ID = 2;
    private static final String APK_MIME = "application/vnd.android.package-archive";

    /**
     * True from an accepted start until finish runs; while set, further starts are ignored.
     */
    private volatile boolean downloading;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;
    private RemoteViews remoteViews;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent may be null, so a missing intent counts like a missing URL.
        String url = intent == null ? null : intent.getStringExtra("url");
        // One download at a time; a repeated start while it runs is ignored.
        if (url == null || url.isEmpty() || downloading) {
            // The service stops only when nothing is running, so an ignored repeat start does not
            // end a download in progress.
            if (!downloading) {
                stopSelf(startId);
            }
            return START_NOT_STICKY;
        }
        downloading = true;
        initNotification();
        // OkHttp's execute blocks, so the download runs off the main thread.
        new Thread(() -> download(url)).start();
        return START_NOT_STICKY;
    }

    private void download(String url) {
        // The name is the URL's last path segment; a path ending in /files/new.apk gives new.apk,
        // and "update.apk" is used when there is no segment.
        File file = new File(Function_Utility.getUpgradePath(), fileNameOf(url));
        boolean ok = false;
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            ResponseBody body = response.body();
            // A non-2xx answer or missing body becomes an IOException, so the catch below deletes
            // the file and the result is a failure.
            if (!response.isSuccessful() || body == null) {
                throw new java.io.IOException("HTTP " + response.code());
            }
            // contentLength is -1 when the server gives no length; then no progress is sent during
            // the copy, only the final 100.
            long total = body.contentLength();
            long done = 0;
            int last = -1;
            byte[] buf = new byte[8192];
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    done += n;
                    if (total > 0) {
                        // Integer percent: with total 2,000,000 and done 1,010,000 this gives 50.
                        // Events go out only when the value changes, so there are at most 101.
                        int progress = (int) (done * 100 / total);
                        if (progress != last) {
                            last = progress;
                            onProgress(progress);
                        }
                    }
                }
            }
            // Ensures listeners always see 100 once the copy succeeds, including the
            // unknown-length case.
            if (last != 100) {
                onProgress(100);
            }
            ok = true;
        } catch (Exception e) {
            Log.e(TAG, "download failed: " + url, e);
            // Removes the partial file so no broken package is left behind.
            file.delete();
        }
        final boolean success = ok;
        // Toast, notification and flag updates happen on the main looper; finish must run there to
        // show the toast.
        new Handler(Looper.getMainLooper()).post(() -> finish(success, file));
    }

    private void onProgress(int progress) {
        EventUpdateInfo info = new EventUpdateInfo();
        info.setProgress(progress);
        Event event = new Event(EventBusCode.EventCode.DOWNLOAD_APP, 0, 0, 0);
        event.setMsg(info);
        EventBusUtil.sendEvent(event);
        // The bar's maximum is 100, matching the percent scale; the same RemoteViews is updated in
        // place and rebuilt into the notification.
        remoteViews.setProgressBar(R.id.progressbar, 100, progress, false);
        remoteViews.setTextViewText(R.id.tv_progress, progress + "%");
        notificationManager.notify(NOTIFY_ID, builder.build());
    }

    private void finish(boolean success, File file) {
        // The progress notification is removed whether the download succeeded or failed.
        notificationManager.cancel(NOTIFY_ID);
        downloading = false;
        if (success) {
            Event event = new Event(EventBusCode.EventCode.DOWNLOAD_COMPLETE, 0, 0, 0);
            event.setMsg(file.getAbsolutePath());
            EventBusUtil.sendEvent(event);
            install(file);
        } else {
            Toast.makeText(this, "下载失败", Toast.LENGTH_LONG).show();
        }
        // stopSelf without an id stops the service regardless of later start requests.
        stopSelf();
    }

    private void install(File file) {
        try {
            Uri uri = Uri.fromFile(file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // File URIs may not leave the app from N on; the manifest's provider serves it.
                uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
                // Lets the installer read the content URI that the FileProvider hands out.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            intent.setDataAndType(uri, APK_MIME);
            // ACTION_VIEW with the package MIME type hands the file to the system installer;
            // NEW_TASK is needed because a Service has no task to start an activity in.
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "cannot offer install of " + file, e);
        }
    }

    private void initNotification() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are required from Android O; low importance plus setOnlyAlertOnce keeps the
            // frequent updates silent.
            notificationManager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.downloading), NotificationManager.IMPORTANCE_LOW));
        }
        remoteViews = new RemoteViews(getPackageName(), R.layout.update_download_notification_layout);
        remoteViews.setTextViewText(R.id.tv_title, getString(R.string.downloading));
        remoteViews.setProgressBar(R.id.progressbar, 100, 0, false);
        remoteViews.setTextViewText(R.id.tv_progress, "0%");
        // Ongoing, so the user cannot swipe the notification away while the download runs.
        builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setCustomContentView(remoteViews)
                .setOnlyAlertOnce(true)
                .setOngoing(true);
        notificationManager.notify(NOTIFY_ID, builder.build());
    }

    private static String fileNameOf(String url) {
        String path = Uri.parse(url).getLastPathSegment();
        // An empty or missing last segment falls back to a fixed name.
        return path == null || path.isEmpty() ? "update.apk" : path;
    }
}
