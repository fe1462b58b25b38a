/*
 * Carries a single integer progress value through a plain getter and setter.
 */
package com.ixrivex.space.util;

public class EventUpdateInfo {

    int progress;

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
