/*
 * Displays app-update download progress in a cancelable dialog that listens on the event bus.
 * Events arrive through onEventBusCome, which passes non-null ones to receiveEvent. Only
 * DOWNLOAD_APP events act, casting the payload to EventUpdateInfo and moving the bubble progress
 * view to match.
 */
package com.ixrivex.space.view;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;

import com.ixrivex.space.R;
import com.ixrivex.space.util.EventUpdateInfo;
import com.ixrivex.space.util.eventbus.Event;
import com.ixrivex.space.util.eventbus.EventBusCode;
import com.ixrivex.space.util.eventbus.EventBusUtil;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AppUpdateLoadDialog {
    private Context context;

    private Dialog dialog;
    private AppUpdateLoadDialog.Dialogcallback dialogcallback;

   BubbleProgressView bpv_progressView;


    public AppUpdateLoadDialog(Context context) {
     try{

        this.context = context;
        dialog = new Dialog(this.context, R.style.mydialog_style);//创建Dialog并设置样式主题
        dialog.setContentView(R.layout.app_update_dialog);




         // Registration lasts until the dialog is dismissed, by dismiss() or by back or an outside
         // tap; hide() leaves the dialog subscribed. Any exception in this constructor is
         // swallowed, and show() and hide() then do nothing if the dialog was not created.
         EventBusUtil.register(this);
         dialog.setOnDismissListener(d -> EventBusUtil.unregister(this));

         bpv_progressView = dialog.findViewById(R.id.bpv_progressView);


        dialog.setCancelable(true);
     }
     catch (Exception e ){

     }

    }
    /**
     * MAIN thread mode delivers events on the UI thread, which the progress view update requires.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusCome(Event event) {

        if (event == null)
            return;
        receiveEvent(event);
    }


    protected void receiveEvent(Event event) {

        try{
            // Any other code falls through the switch and is ignored; a payload that is null or
            // not an EventUpdateInfo throws, and the catch drops that event.
            switch (event.getCode()) {


            case EventBusCode.EventCode.DOWNLOAD_APP:
                EventUpdateInfo msg = (EventUpdateInfo)event.getMsg();

                int progress = msg.getProgress();
                // Progress is taken as a percent and scaled in float, so 45 becomes 0.45; integer
                // division would give 0 for every value below 100.
                bpv_progressView.setProgress(progress/100f);

                Log.i("sdlfkjsfksfsj","dialog-----------------------------------------------------------"+"这里实现接收到下载进度数据"+msg.getProgress());


                break;
        }

        }
        catch (Exception e ){

        }

    }
    public void setDialogCallback(AppUpdateLoadDialog.Dialogcallback dialogcallback) {
        this.dialogcallback = dialogcallback;
    }

    public interface Dialogcallback{
        public void cancel();
        public void exit();
    }

    public void show(){
        // dialog is null when the constructor failed before creating it.
        if(this.dialog != null){
            dialog.show();
        }

    }
    public void hide(){
        if(this.dialog != null) {
            dialog.hide();
        }
    }
    public void dismiss(){
         try{
             dialog.dismiss();

             EventBusUtil.unregister(this);
         }
         catch (Exception e){

         }


    }
    public String getText(){
        return null;
    }
    public void setMessage(float number){

    }



}
