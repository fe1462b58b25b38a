/*
 * Stand-in for the Umeng analytics SDK (an online analytics service, not served by any registry),
 * written for this project: events are only written to the log, nothing is sent anywhere.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    public static void onEvent(Context context, String eventId) {
        Log.i(TAG, "event " + eventId);
    }

    public static void onEventObject(Context context, String eventId, Map<String, Object> map) {
        Log.i(TAG, "event " + eventId + " " + map);
    }
}
