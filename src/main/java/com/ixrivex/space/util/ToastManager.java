package com.ixrivex.space.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastManager {
    /**
     * Shows a short toast; from another thread it is posted to the main thread.
     */
    public static void showShortToast(Context context, String msg) {
        if (context == null || msg == null) return;
        Runnable show = () -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }
}
