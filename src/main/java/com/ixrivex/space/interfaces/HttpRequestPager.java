/*
 * Routes a paged list response into a BasePager. On success, total and data go to setDataList.
 * Code -5 empties the pager, and any other code shows msg. The optional Callback receives the code
 * in every case.
 */
package com.ixrivex.space.interfaces;

import android.content.Context;

import com.ixrivex.space.config.AppConfig;
import com.ixrivex.space.util.ToastManager;

import java.util.List;

import org.json.JSONObject;

public class HttpRequestPager<T> {
    private Context context;
    private BasePager<T> basepager;
    public interface Callback{
        void apply(int code);
    }
    private Callback callback;

    public HttpRequestPager(Context context, BasePager<T> pager) {
        this.context= context;
        this.basepager = pager;
    }
    public HttpRequestPager(Context context,BasePager<T> pager, Callback callback) {
        this.context= context;
        this.basepager = pager;
        this.callback = callback;
    }

    public void onError(String error) {
        // The error text is dropped; a fixed network-failure message is shown.
        ToastManager.showShortToast(this.context, "网络连接失败");
    }

    public void onResponse(int code, String msg, int total, List<T> data, JSONObject cfg) {
        if (code == AppConfig.SUCCESS) {
            // setDataList runs before the callback, so the callback sees the adapter already
            // updated.
            basepager.setDataList(total,data);
            if (callback != null) callback.apply(code);
        } else if(code != -5){
            ToastManager.showShortToast(this.context, msg);
            if (callback != null) callback.apply(code);
        } else {//code==-5的特定码
            basepager.setEmptyList();
            if (callback != null) callback.apply(code);
        }

    }

}
