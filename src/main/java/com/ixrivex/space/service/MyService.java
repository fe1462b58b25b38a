/*
 * A started foreground service that posts a notification and then runs a timed background job.
 * onCreate registers the notification channel once per service instance. Each onStartCommand
 * builds a notification in that channel, using the caller's "inputExtra" string as its text, and
 * calls startForeground. It then starts a worker thread that logs once a second for 1000 steps,
 * about 1000 seconds, and finally calls stopSelf(). onBind returns null, so the service can only
 * be started.
 */
package com.ixrivex.space.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.ixrivex.space.R;

public class MyService extends Service {

    private static final String CHANNEL_ID = "ForegroundServiceChannel111";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("ForegroundService", "Service created");
        // The channel must exist before startForeground posts a notification with CHANNEL_ID, and
        // onCreate always runs before the first onStartCommand.
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("ForegroundService", "Service started");

        // The system restarts a sticky service with a null intent.
        String input = intent != null ? intent.getStringExtra("inputExtra") : null;
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Foreground Service Running")
                .setContentText(input)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .build();
        // The id is fixed at 1, so a later start request replaces the same notification instead of
        // adding another one.
        startForeground(1, notification);

        // Each start request launches its own thread, and the first thread to finish its 1000
        // steps calls stopSelf(), which ends the whole service.
        new Thread(() -> {
            for (int i = 0; i < 1000; i++) {
                Log.d("ForegroundService", "Running task: " + i);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupt only prints the trace, and the loop goes on to the next step.
                    e.printStackTrace();
                }
            }
            stopSelf();
        }).start();

        // If the process is killed, START_STICKY makes the system recreate the service and call
        // this method again, which starts a fresh 1000-step thread.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses every bind request.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("ForegroundService", "Service destroyed");
    }

    private void createNotificationChannel() {
        NotificationChannel serviceChannel = new NotificationChannel(
                CHANNEL_ID,
                "Foreground Service Channel",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(serviceChannel);
        }
    }
}
