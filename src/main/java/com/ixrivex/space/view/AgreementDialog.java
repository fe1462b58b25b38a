/*
 * Shows a consent dialog whose body text carries two tappable titles, one opening
 * PrivacyPolicyActivity and the other UserProtoActivity. The constructor builds the dialog, wires
 * both buttons and fills the text, so show can be called right after construction. The agree
 * button reports ok with an empty string and the disagree button reports exit, and each then
 * dismisses the dialog.
 */
package com.ixrivex.space.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixrivex.space.R;
import com.ixrivex.space.activity.PrivacyPolicyActivity;
import com.ixrivex.space.activity.UserProtoActivity;

public class AgreementDialog {
    private Context context;

    private Dialog dialog;
    private Button btn_noagree, btn_yesagree;


    private TextView txt_updata;
    private TextView tv_msg;
    private TextView txt_updata_message;
    private String isUpdate = null;
    private AgreementDialog.Dialogcallback dialogcallback;
    public AgreementDialog(Context context) {
        this.context = context;
        dialog = new Dialog(this.context, R.style.mydialog_style);//创建Dialog并设置样式主题
        dialog.setContentView(R.layout.agreement_dialog);
        // Back presses cannot close it, so it ends through one of the two buttons or a call to
        // hide or dismiss.
        dialog.setCancelable(false);
        btn_yesagree = dialog.findViewById(R.id.btn_yesagree);
        btn_noagree = dialog.findViewById(R.id.btn_noagree);
        tv_msg = dialog.findViewById(R.id.tv_content2);

        // The callback runs before dismiss, and the field is read at click time, so a callback set
        // after construction still receives the result.
        btn_noagree.setOnClickListener((view)->{
            if (dialogcallback != null) {
                dialogcallback.exit();
            }
            dismiss();
        });
        btn_yesagree.setOnClickListener((view)->{
            if (dialogcallback != null) {
                dialogcallback.ok("");
            }
            dismiss();
        });

        setSpannableText();
    }

    /**
     * Builds the consent text and turns two bracketed titles in it into links; the constructor
     * calls it once, and a later call only replaces the text with an identical copy.
     */
    public void setSpannableText(){
        SpannableString spanString = new SpannableString("请你务必审阅、补充理解“用户协议”和“隐私政策”各条款，包括但不限于：为了向你提供各种数据信息、内容分享等服务。你可以阅读《用户协议》和《隐私政策》了解详细信息。如果你同意，请点击“同意”开始接收我们的服务。");

        ClickableSpan clickableSpanYH = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent goPrivacyPolicyActivity = new Intent(context, PrivacyPolicyActivity.class);
                context.startActivity(goPrivacyPolicyActivity);
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(context.getResources().getColor(R.color.main_color));
                // Colors the link with main_color and drops the default underline.
                ds.setUnderlineText(false);
            }
        };

        // Offsets count back from the end: the 23 characters of the last sentence plus the 7
        // before it make 30, so length-36 to length-30 covers the six characters 《隐私政策》. Any edit
        // after that title shifts this range.
        spanString.setSpan(clickableSpanYH,"请你务必审阅、补充理解“用户协议”和“隐私政策”各条款，包括但不限于：为了向你提供各种数据信息、内容分享等服务。你可以阅读《用户协议》和《隐私政策》了解详细信息。如果你同意，请点击“同意”开始接收我们的服务。".length()-36,"请你务必审阅、补充理解“用户协议”和“隐私政策”各条款，包括但不限于：为了向你提供各种数据信息、内容分享等服务。你可以阅读《用户协议》和《隐私政策》了解详细信息。如果你同意，请点击“同意”开始接收我们的服务。".length()-30,SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);


        ClickableSpan clickableSpanFWXY = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent goUserProtoActivity = new Intent(context, UserProtoActivity.class);
                context.startActivity(goUserProtoActivity);
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(context.getResources().getColor(R.color.main_color));
                ds.setUnderlineText(false);
            }
        };

        // Same counting: the tail of 30, then 《隐私政策》 and the joining 和 reach 37, so length-43 to
        // length-37 covers 《用户协议》.
        spanString.setSpan(clickableSpanFWXY,"请你务必审阅、补充理解“用户协议”和“隐私政策”各条款，包括但不限于：为了向你提供各种数据信息、内容分享等服务。你可以阅读《用户协议》和《隐私政策》了解详细信息。如果你同意，请点击“同意”开始接收我们的服务。".length()-43,"请你务必审阅、补充理解“用户协议”和“隐私政策”各条款，包括但不限于：为了向你提供各种数据信息、内容分享等服务。你可以阅读《用户协议》和《隐私政策》了解详细信息。如果你同意，请点击“同意”开始接收我们的服务。".length()-37,SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Without LinkMovementMethod the TextView does not pass taps to ClickableSpan.onClick, so
        // neither link would open anything.
        tv_msg.setMovementMethod(LinkMovementMethod.getInstance());
        tv_msg.setHighlightColor(Color.TRANSPARENT); //设置点击后的颜色为透明，否则会一直出现高亮
        tv_msg.setText(spanString);
    }

    public void setDialogCallback(AgreementDialog.Dialogcallback dialogcallback) {
        this.dialogcallback = dialogcallback;
    }

    public interface Dialogcallback{
        public void ok(String msg);
        public void exit();
    }

    public void show(){
        dialog.show();
    }
    public void hide(){
        // Hides without dismissing, so show can bring the same dialog back.
        dialog.hide();
    }
    public void dismiss(){
        dialog.dismiss();
    }

    public String getText(){
        return null;
    }
}
