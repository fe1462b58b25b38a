/*
 * Records consent or first-run state as a millisecond timestamp under "writeTime" in a private
 * SharedPreferences file named by prefName. A stored value of 0, or a missing key, means not yet
 * granted.
 */
package com.ixrivex.space.permisson;

import android.content.Context;
import android.content.SharedPreferences;

public class PermissionBase {

    private String prefName;


    public PermissionBase(String prefName) {
        this.prefName = prefName;
    }

    /**
     * Returns true until setFirstInstalled has stored a nonzero time, because a missing key reads
     * as the 0 default.
     */
    public boolean isFirstInstall(Context context) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return sp.getLong("writeTime", 0) == 0;
    }

    public void setFirstInstalled(Context context) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        long time = System.currentTimeMillis();
        SharedPreferences.Editor edit = sp.edit();
        // apply writes asynchronously, so later reads in this process see the new value at once,
        // but it may reach disk later.
        edit.putLong("writeTime", time);
        edit.apply();
    }

    /**
     * Writes 0 instead of removing the key; isFirstInstall treats both the same, so the consent
     * counts as withdrawn.
     */
    public void removeInstallTime(Context context) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putLong("writeTime", 0);
        edit.apply();
    }
}
