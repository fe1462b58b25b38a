/*
 * Shows a privacy-policy screen whose paragraphs come from the layout, and emphasises key phrases
 * in some of them. After setView binds the fourteen text views and the close icon, setData copies
 * each chosen paragraph into a SpannableString. It marks phrases through setTextBoldBlack, which
 * finds each phrase and hands its range to setBoldBlack, and then puts the styled text back.
 * Paragraphs 8, 11 and 13 are bound but keep the text the layout gives them. Tapping the close
 * icon finishes the activity.
 */
package com.ixrivex.space.activity;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrivex.space.R;

public class PrivacyPolicyActivity extends BaseActivity {

    private ImageView iv_hide;

    private TextView tv_text_1;
    private TextView tv_text_2;
    private TextView tv_text_3;
    private TextView tv_text_4;
    private TextView tv_text_5;
    private TextView tv_text_6;
    private TextView tv_text_7;
    private TextView tv_text_8;
    private TextView tv_text_9;
    private TextView tv_text_10;
    private TextView tv_text_11;
    private TextView tv_text_12;
    private TextView tv_text_13;
    private TextView tv_text_14;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setView() {
        iv_hide = findViewById(R.id.iv_hide);
        // Passing this as the listener compiles only because a superclass supplies
        // View.OnClickListener; the onClick below overrides its method.
        iv_hide.setOnClickListener(this);
        tv_text_1 = findViewById(R.id.tv_text_1);
        tv_text_2 = findViewById(R.id.tv_text_2);
        tv_text_3 = findViewById(R.id.tv_text_3);
        tv_text_4 = findViewById(R.id.tv_text_4);
        tv_text_5 = findViewById(R.id.tv_text_5);
        tv_text_6 = findViewById(R.id.tv_text_6);
        tv_text_7 = findViewById(R.id.tv_text_7);
        tv_text_8 = findViewById(R.id.tv_text_8);
        tv_text_9 = findViewById(R.id.tv_text_9);
        tv_text_10 = findViewById(R.id.tv_text_10);
        tv_text_11 = findViewById(R.id.tv_text_11);
        tv_text_12  = findViewById(R.id.tv_text_12);
        tv_text_13 = findViewById(R.id.tv_text_13);
        tv_text_14 = findViewById(R.id.tv_text_14);
    }

    /**
     * Applies a bold style span and a black colour span over the same range from start up to, but
     * not including, end. SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the
     * spans.
     */
    private void setBoldBlack(SpannableString spannableString, int start, int end) {
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        spannableString.setSpan(boldSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan blackSpan = new ForegroundColorSpan(Color.BLACK);
        spannableString.setSpan(blackSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Styles only the first occurrence of lightText, since indexOf returns the earliest match. The
     * phrase must be present; otherwise start is -1 and setSpan rejects the negative range with an
     * exception. The text argument must be the same string the SpannableString wraps, or the
     * offsets land on the wrong characters. Example: a five-character phrase found at index 20
     * gives the range 20 to 25.
     */
    private void setTextBoldBlack(SpannableString spannableString, String text, String lightText) {
        int start = text.indexOf(lightText);
        int end = start + lightText.length();
        setBoldBlack(spannableString, start, end);
    }

    @Override
    protected void setData() {

        // toString drops any styling the layout text had, so the spans set here are the only ones
        // shown. The fields must already be bound by setView.
        String text_1 = tv_text_1.getText().toString();
        SpannableString spannableString_1 = new SpannableString(text_1);
        // Bolds a name phrase in the first paragraph.
        setTextBoldBlack(spannableString_1, text_1, "广西网里挑劳务有限公司");
        tv_text_1.setText(spannableString_1);
        // LinkMovementMethod lets the view route touches to clickable spans; each styled paragraph
        // gets it right after its text is set.
        tv_text_1.setMovementMethod(LinkMovementMethod.getInstance());


        String text_2 = tv_text_2.getText().toString();
        SpannableString spannableString_2 = new SpannableString(text_2);
        // Several long sentences are bolded separately in one paragraph. Each must match the
        // layout text exactly, character for character and including punctuation.
        setTextBoldBlack(spannableString_2, text_2, "如您拒绝提供相应信息，您将无法正常使用我们的产品及/或服务；");
        setTextBoldBlack(spannableString_2, text_2, "如您拒绝提供，您将无法正常使用相关附加功能或无法达到我们拟达到的功能效果，不会影响您使用我们的基本功能。");
        setTextBoldBlack(spannableString_2, text_2, "若你拒绝授权位置权限会影响定位的准确性，但不会影响其他功能与服务的正常使用，我们也仅会基于网络信息（如IP）对应的城市及/或区县向你展示可能相关的内容或服务。");
        setTextBoldBlack(spannableString_2, text_2, "这些信息并非该业务功能运行所必需，但这些信息对改善服务质量、研发新产品或服务等有非常重要的意义。我们不会强制要求您提供这些信息，您如果拒绝不会对使用该业务功能产生不利影响。");

        tv_text_2.setText(spannableString_2);
        tv_text_2.setMovementMethod(LinkMovementMethod.getInstance());

        String text_3 = tv_text_3.getText().toString();
        SpannableString spannableString_3 = new SpannableString(text_3);
        setTextBoldBlack(spannableString_3, text_3, "设备信息（包括设备标识符（IMEI、IDFA、Android ID、MAC、OAID、IMSI及其他设备相关信息）、应用信息（应用崩溃信息、通知开关状态、应用安装列表及其他应用相关信息）、设备参数及系统信息（设备类型、设备型号、操作系统及硬件相关信息），设备网络环境信息(IP地址、WiFi信息、基站信息及其他网络相关信息））、服务日志信息（浏览记录、点击查看记录、搜索查询记录、收藏、关注分享信息、发布信息、以及IP地址、浏览器类型、电信运营商、使用语言、访问日期和时间）、您提交的基础信息（如昵称、性别、手机号）");
        tv_text_3.setText(spannableString_3);
        tv_text_3.setMovementMethod(LinkMovementMethod.getInstance());

        String text_4 = tv_text_4.getText().toString();
        SpannableString spannableString_4 = new SpannableString(text_4);
        // 6.1 is matched at its first occurrence. That occurrence is the 6.1 heading only if no
        // 6.10, or other text containing 6.1, comes earlier. 6.10 is searched separately and gets
        // its own four-character span.
        setTextBoldBlack(spannableString_4, text_4, "6.1");
        setTextBoldBlack(spannableString_4, text_4, "6.2");
        setTextBoldBlack(spannableString_4, text_4, "6.3");
        setTextBoldBlack(spannableString_4, text_4, "6.4");
        setTextBoldBlack(spannableString_4, text_4, "6.5");
        setTextBoldBlack(spannableString_4, text_4, "6.6");
        setTextBoldBlack(spannableString_4, text_4, "6.7");
        setTextBoldBlack(spannableString_4, text_4, "6.8");
        setTextBoldBlack(spannableString_4, text_4, "6.9");
        setTextBoldBlack(spannableString_4, text_4, "6.10");
        setTextBoldBlack(spannableString_4, text_4, "6.11");

        tv_text_4.setText(spannableString_4);
        tv_text_4.setMovementMethod(LinkMovementMethod.getInstance());

        String text_5 = tv_text_5.getText().toString();
        SpannableString spannableString_5 = new SpannableString(text_5);
        setTextBoldBlack(spannableString_5, text_5, "1.1");
        setTextBoldBlack(spannableString_5, text_5, "1.2");
        setTextBoldBlack(spannableString_5, text_5, "1.3");
        setTextBoldBlack(spannableString_5, text_5, "1.4");
        setTextBoldBlack(spannableString_5, text_5, "请注意，您在使用我们服务时自愿共享甚至公开分享的信息，可能会涉及您或他人的个人信息甚至敏感个人信息，请您更加谨慎地考虑并做出决定。");
        // Each call searches the whole text independently, so marking 1.4 before 1.4.1 and 1.4.2
        // does not change which ranges are styled. The longer labels get their own spans and
        // overlap the 1.4 span only where their first occurrence is the same place.
        setTextBoldBlack(spannableString_5, text_5, "1.4.1");
        setTextBoldBlack(spannableString_5, text_5, "1.4.2");

        tv_text_5.setText(spannableString_5);
        tv_text_5.setMovementMethod(LinkMovementMethod.getInstance());

        String text_6 = tv_text_6.getText().toString();
        SpannableString spannableString_6 = new SpannableString(text_6);
        setTextBoldBlack(spannableString_6, text_6, "2.1");
        setTextBoldBlack(spannableString_6, text_6, "2.2");

        tv_text_6.setText(spannableString_6);
        tv_text_6.setMovementMethod(LinkMovementMethod.getInstance());


        String text_7 = tv_text_7.getText().toString();
        SpannableString spannableString_7 = new SpannableString(text_7);
        setTextBoldBlack(spannableString_7, text_7, "3.1");
        setTextBoldBlack(spannableString_7, text_7, "3.2");

        tv_text_7.setText(spannableString_7);
        tv_text_7.setMovementMethod(LinkMovementMethod.getInstance());


        String text_9 = tv_text_9.getText().toString();
        SpannableString spannableString_9 = new SpannableString(text_9);
        // Numbering markers ending in a full-width enumeration comma are bolded in paragraph 9.
        setTextBoldBlack(spannableString_9, text_9, "1、");
        setTextBoldBlack(spannableString_9, text_9, "2、");
        setTextBoldBlack(spannableString_9, text_9, "3、");
        setTextBoldBlack(spannableString_9, text_9, "4、");

        tv_text_9.setText(spannableString_9);
        tv_text_9.setMovementMethod(LinkMovementMethod.getInstance());


        String text_10 = tv_text_10.getText().toString();
        SpannableString spannableString_10 = new SpannableString(text_10);
        // These are the same labels as in paragraph 7, but each paragraph has its own
        // SpannableString and its own search, so the two are styled independently.
        setTextBoldBlack(spannableString_10, text_10, "3.1");
        setTextBoldBlack(spannableString_10, text_10, "3.2");
        setTextBoldBlack(spannableString_10, text_10, "3.3");
        setTextBoldBlack(spannableString_10, text_10, "3.4");
        setTextBoldBlack(spannableString_10, text_10, "3.5");

        tv_text_10.setText(spannableString_10);
        tv_text_10.setMovementMethod(LinkMovementMethod.getInstance());


        String text_12 = tv_text_12.getText().toString();
        SpannableString spannableString_12 = new SpannableString(text_12);
        setTextBoldBlack(spannableString_12, text_12, "8.1");
        setTextBoldBlack(spannableString_12, text_12, "8.2");
        setTextBoldBlack(spannableString_12, text_12, "8.3");

        tv_text_12.setText(spannableString_12);
        tv_text_12.setMovementMethod(LinkMovementMethod.getInstance());


        String text_14 = tv_text_14.getText().toString();
        SpannableString spannableString_14 = new SpannableString(text_14);
        // Bolds the settings menu path in the last paragraph.
        setTextBoldBlack(spannableString_14, text_14, "“设置”-“建议与反馈”");

        tv_text_14.setText(spannableString_14);
        tv_text_14.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the close icon is handled; clicks from any other view using this listener are
        // ignored.
        if (id == R.id.iv_hide) {
            finish();
        }
    }

    @Override
    protected int setLayout() {
        return R.layout.activity_privacy_policy;
    }
}
