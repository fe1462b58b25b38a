package com.ixrivex.space.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrivex.space.R;
import com.ixrivex.space.util.QRCodeGenerator;

/**
 * Shows a link as a QR code with the link text below; tapping the code closes it.
 */
public class ShowQcodeDialog {

    private Context context;
    private Dialog dialog;
    private ImageView iv_qcode;
    private TextView tv_content;

    public ShowQcodeDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context, R.style.mydialog_style);
        dialog.setContentView(R.layout.dialog_showqcode);
        dialog.setCanceledOnTouchOutside(true);
        iv_qcode = dialog.findViewById(R.id.iv_qcodeIQcode);
        tv_content = dialog.findViewById(R.id.tv_content);
        iv_qcode.setOnClickListener(v -> dialog.dismiss());
    }

    public void showLinkCode(String link) {
        // 220dp square, the size of the image view
        int size = (int) (220 * context.getResources().getDisplayMetrics().density);
        iv_qcode.setImageBitmap(QRCodeGenerator.createQRCode(link, size, size));
        tv_content.setText(link);
    }

    public void show() {
        dialog.show();
    }
}
