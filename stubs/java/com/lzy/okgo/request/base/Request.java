/*
 * Stand-in for the OkGo HTTP library: a form request sent asynchronously through okhttp3, written
 * for this project. Callbacks run on the main looper: onStart, then onSuccess or onError, then onFinish.
 */
package com.lzy.okgo.request.base;

import android.util.Log;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.utils.HttpUtils;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;

public abstract class Request<T, R extends Request> {

    private final String url;
    private final Map<String, String> params = new LinkedHashMap<>();

    protected Request(String url) {
        this.url = url;
    }

    /** Adds a form field; a null key or value is skipped, as OkGo does. */
    @SuppressWarnings("unchecked")
    public R params(String key, String value) {
        if (key != null && value != null) {
            params.put(key, value);
        }
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R params(Map<String, String> map) {
        if (map != null) {
            for (Map.Entry<String, String> e : map.entrySet()) {
                params(e.getKey(), e.getValue());
            }
        }
        return (R) this;
    }

    public void execute(final AbsCallback<T> callback) {
        HttpUtils.runOnUiThread(() -> {
            callback.onStart(this);
            Call call;
            try {
                FormBody.Builder form = new FormBody.Builder();
                for (Map.Entry<String, String> e : params.entrySet()) {
                    form.add(e.getKey(), e.getValue());
                }
                call = OkGo.getOkHttpClient().newCall(new okhttp3.Request.Builder()
                        .url(url).post(form.build()).build());
            } catch (Throwable t) {
                deliverError(callback, t);
                return;
            }
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call c, IOException e) {
                    deliverError(callback, e);
                }

                @Override
                public void onResponse(Call c, okhttp3.Response response) {
                    try {
                        int code = response.code();
                        // OkGo treats 404 and 5xx as network errors; other codes are converted.
                        if (code == 404 || code >= 500) {
                            deliverError(callback, new IOException("HTTP " + code + " " + url));
                            return;
                        }
                        final T body = callback.convertResponse(response);
                        HttpUtils.runOnUiThread(() -> {
                            try {
                                callback.onSuccess(new Response<>(body));
                            } finally {
                                callback.onFinish();
                            }
                        });
                    } catch (Throwable t) {
                        deliverError(callback, t);
                    } finally {
                        response.close();
                    }
                }
            });
        });
    }

    private void deliverError(final AbsCallback<T> callback, Throwable t) {
        Log.w("OkGo", "request failed: " + url, t);
        HttpUtils.runOnUiThread(() -> {
            try {
                callback.onError(new Response<>(null));
            } finally {
                callback.onFinish();
            }
        });
    }
}
