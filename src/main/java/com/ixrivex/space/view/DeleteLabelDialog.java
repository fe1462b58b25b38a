/*
 * Wraps a Dialog that shows a message above a confirm button and a cancel button. Each button
 * reports to the optional listener and then closes the dialog.
 */
package com.ixrivex.space.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import com.ixrivex.space.R;

/**
 * Asks to confirm a deletion: confirm calls delete(), cancel calls dismiss(); both close it.
 */
public class DeleteLabelDialog {

    private Dialog dialog;
    private DeleteLabelDialog.OnClickListener listener;

    public DeleteLabelDialog(Context context, String message) {
        dialog = new Dialog(context, R.style.mydialog_style);
        dialog.setContentView(R.layout.dialog_label_del);
        TextView tv_content = dialog.findViewById(R.id.tv_content);
        Button btn_confirm = dialog.findViewById(R.id.btn_confirm);
        Button btn_cancel = dialog.findViewById(R.id.btn_cancel);
        tv_content.setText(message);
        // The listener field is read at click time, so a listener set after construction is still
        // called. A null listener only closes the dialog.
        btn_confirm.setOnClickListener(v -> {
            if (listener != null) {
                listener.delete();
            }
            dialog.dismiss();
        });
        btn_cancel.setOnClickListener(v -> {
            if (listener != null) {
                listener.dismiss();
            }
            dialog.dismiss();
        });
    }

    public void setOnClickListener(DeleteLabelDialog.OnClickListener listener) {
        this.listener = listener;
    }

    public void show() {
        dialog.show();
    }

    public interface OnClickListener {
        void delete();

        void dismiss();
    }
}
