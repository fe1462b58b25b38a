package com.ixrivex.space.util;

public class DateTime {
    /**
     * Seconds since the epoch.
     */
    public static long time() {
        return System.currentTimeMillis() / 1000L;
    }
}
