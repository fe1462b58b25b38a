package com.ixrivex.space.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.ixrivex.space.net.Function_Utility;

import java.util.UUID;

public class MyDeviceInfo {
    private static String androidID;

    /**
     * The device's ANDROID_ID, kept after the first read.
     *
     * @param refresh read it again from the system settings
     */
    @SuppressLint("HardwareIds")
    public static synchronized String getAndroidID(boolean refresh) {
        if (androidID != null && !refresh) return androidID;
        Context context = Function_Utility.getAppContext();
        if (context == null) context = AppManager.M().currentActivity();
        if (context == null) return androidID == null ? "" : androidID;
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.isEmpty()) {
            // no system id: a random one, kept in the app's preferences
            SharedPreferences sp = context.getApplicationContext().getSharedPreferences("device", Context.MODE_PRIVATE);
            id = sp.getString("androidID", null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                sp.edit().putString("androidID", id).apply();
            }
        }
        androidID = id;
        return id;
    }
}
