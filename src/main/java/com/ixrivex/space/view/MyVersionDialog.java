/*
 * Builds a dialog that shows the new version number and a message, with an update button and a
 * second button. Every tap dismisses the dialog first and then reports to the callback, which is
 * set after construction.
 */
package com.ixrivex.space.view;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import com.ixrivex.space.R;
import com.ixrivex.space.util.AppManager;

/**
 * Offers a new version. needUpdate 2 means the update is required: the dialog cannot be
 * cancelled and the second button exits the app; otherwise it postpones the update.
 */
public class MyVersionDialog {

    private Activity activity;
    private Dialog dialog;
    private MyVersionDialog.Dialogcallback dialogcallback;

    public MyVersionDialog(Activity activity, String newVersion, String message, int needUpdate) {
        this.activity = activity;
        // Only 2 counts as required; 0, 1 or any other value leaves the dialog cancellable.
        final boolean required = needUpdate == 2;
        dialog = new Dialog(activity, R.style.mydialog_style);
        dialog.setContentView(R.layout.myversiondialog);
        dialog.setCancelable(!required);
        dialog.setCanceledOnTouchOutside(false);
        TextView tv_title = dialog.findViewById(R.id.tv_title);
        TextView txt_updata_message = dialog.findViewById(R.id.txt_updata_message);
        Button btn_update = dialog.findViewById(R.id.btn_update);
        Button btn_cancel = dialog.findViewById(R.id.btn_cancel);
        tv_title.setText(activity.getString(R.string.versionNumber) + ":" + newVersion);
        txt_updata_message.setText(message);
        btn_cancel.setText(required ? "退出" : "以后再说");

        // The dialog is dismissed before update runs, so the callback can open its own dialog in
        // its place.
        btn_update.setOnClickListener(v -> {
            dialog.dismiss();
            if (dialogcallback != null) {
                dialogcallback.update();
            }
        });
        // When the update is required, exit is called first and then AppExit, so the callback runs
        // before the app closes. Otherwise newVersion goes to dialogdo.
        btn_cancel.setOnClickListener(v -> {
            dialog.dismiss();
            if (required) {
                if (dialogcallback != null) {
                    dialogcallback.exit();
                }
                AppManager.M().AppExit(this.activity);
            } else if (dialogcallback != null) {
                // The postponed version
                dialogcallback.dialogdo(newVersion);
            }
        });
    }

    /**
     * Both click handlers read this field when tapped, so it must be set before the user taps, not
     * before construction.
     */
    public void setDialogCallback(MyVersionDialog.Dialogcallback dialogcallback) {
        this.dialogcallback = dialogcallback;
    }

    public interface Dialogcallback {
        void update();

        void dialogdo(String saveresult);

        void exit();
    }

    public void show() {
        dialog.show();
    }
}
