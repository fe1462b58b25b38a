/*
 * Reads the device's brand and model from android.os.Build.
 */
package com.ixrivex.space.util;

import android.os.Build;

public class DeviceInfo {
    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }
}
