/*
 * Spinner dialog with a message; only the caller's flag decides whether it can be cancelled.
 */
package com.ixrivex.space.view;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.ixrivex.space.R;

/**
 * Waiting dialog: a spinner with a message.
 */
public class LoadDialog extends Dialog {

    public LoadDialog(Activity activity, boolean cancelable, String message) {
        super(activity, R.style.mydialog_style);
        setContentView(R.layout.dialog_layout);
        setCancelable(cancelable);
        // A touch outside never closes it, and the back key closes it only when cancelable is
        // true.
        setCanceledOnTouchOutside(false);
        TextView tvLoad = findViewById(R.id.tvLoad);
        tvLoad.setText(message);
    }
}
