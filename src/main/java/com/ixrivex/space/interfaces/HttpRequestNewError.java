/*
 * Response callback with code, message, count, data array and config, plus an error-text hook.
 */
package com.ixrivex.space.interfaces;

import org.json.JSONArray;
import org.json.JSONObject;

public interface HttpRequestNewError {
    void onError( String error);

    void onResponse(int code, String msg, int count, JSONArray data, JSONObject cfg);
}
