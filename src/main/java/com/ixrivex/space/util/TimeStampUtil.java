/*
 * Returns the current Unix time in whole seconds as a decimal string.
 */
package com.ixrivex.space.util;

public class TimeStampUtil {
    public String getTimeStamp() {
        return String.valueOf(System.currentTimeMillis()/1000);
    }
}
