/*
 * Shows a spinner dialog while an OkGo request runs and parses the JSON reply through
 * JsonCallback. Each instance builds one ProgressDialog for the given activity in its constructor;
 * onStart shows it and onFinish dismisses it. Subclasses get the parsed body in onSuccess.
 */
package com.example.okgolib.callback;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.Window;

import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

public abstract class DialogCallback<T> extends JsonCallback<T> {

    private ProgressDialog mProgressDialog;

    public DialogCallback(Activity activity,Class<T> clazz) {
        super(clazz);
        initDialog(activity);
    }

    private void initDialog(Activity activity) {
        //这里测试原始样式 根据业务修改
        mProgressDialog = new ProgressDialog(activity);
        mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mProgressDialog.setCanceledOnTouchOutside(false);  //设置是否在外部点击取消
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // 设置样式
        mProgressDialog.setMessage("正在加载中...");    //就是进度条的文字
    }

    @Override
    public void onStart(Request<T, ? extends Request> request) {
        // Shown only when not already visible, so a second onStart on the same callback does not
        // stack a second show.
        if (mProgressDialog != null && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }


    @Override
    public void onFinish() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }



    @Override
    public void onSuccess(Response<T> response) {

        //这里写成虚类之后，继承的子类里就可以不用写设置以下了

    }


}
