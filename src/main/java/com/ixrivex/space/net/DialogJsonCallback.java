/*
 * Extends OkGo's string callback with an optional loading dialog. Built with an activity, it shows
 * the dialog when a request starts and cancels it on success or finish. Built without one, no
 * dialog exists and the callback behaves like a plain StringCallback.
 */
package com.ixrivex.space.net;

import android.app.Activity;

import com.ixrivex.space.view.LoadDialog;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

public class DialogJsonCallback extends StringCallback {

    private LoadDialog alertDialog;
    private Activity activity;

  public  DialogJsonCallback(Activity activity){
      this.activity = activity;


    alertDialog = new LoadDialog(activity,true,"请稍后...");


  }
    /**
     * Leaves both fields null, so every dialog step is skipped.
     */
    public DialogJsonCallback() {

    }

    @Override
    public void onStart(Request<String, ? extends Request> request) {
        super.onStart(request);
        if (alertDialog!=null&&!alertDialog.isShowing()){
            alertDialog.show();
        }
    }

    @Override
    public void onFinish() {
        super.onFinish();
        // The dialog is only cancelled while its activity is still alive.
        if (activity!=null&&!activity.isDestroyed()){
            if (alertDialog!=null&&alertDialog.isShowing()){
                alertDialog.cancel();
            }
        }

    }

    @Override
    public void onSuccess(Response<String> response) {
        // Leaves the dialog alone once the activity is destroyed, as onFinish does.
        if (alertDialog!=null&&!activity.isDestroyed()){
            alertDialog.cancel();
        }

    }



}
