/*
 * Callback receiving a response's code, message, count, data array and config.
 */
package com.ixrivex.space.interfaces;

import org.json.JSONArray;
import org.json.JSONObject;

public interface HttpRequestNew {
    void onResponse(int code, String msg, int count, JSONArray data, JSONObject cfg);
};
