/*
 * Stand-in for the Android-PickerView library: the builder of a one-column options picker, written
 * for this project.
 */
package com.bigkoo.pickerview.builder;

import android.content.Context;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;

/**
 * Fewer options exist here than in the library's builder, which also offers settings such as
 * labels, cyclic columns and the first selected option; this stub builds a one-column picker from
 * the fields below.
 */
public class OptionsPickerBuilder {

    private final Context context;
    private final OnOptionsSelectListener listener;
    private String title;
    // Defaults as the library's.
    private int contentTextSize = 18;
    private int dividerColor = 0xFFD5D5D5;
    private int bgColor = 0xFFFFFFFF;
    private int titleBgColor = 0xFFF5F5F5;
    private int cancelColor = 0xFF057DFF;
    private int submitColor = 0xFF057DFF;
    private int textColorCenter = 0xFF2A2A2A;

    public OptionsPickerBuilder(Context context, OnOptionsSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public OptionsPickerBuilder setTitleText(String title) {
        this.title = title;
        return this;
    }

    public OptionsPickerBuilder setContentTextSize(int size) {
        this.contentTextSize = size;
        return this;
    }

    public OptionsPickerBuilder setDividerColor(int color) {
        this.dividerColor = color;
        return this;
    }

    public OptionsPickerBuilder setBgColor(int color) {
        this.bgColor = color;
        return this;
    }

    public OptionsPickerBuilder setTitleBgColor(int color) {
        this.titleBgColor = color;
        return this;
    }

    public OptionsPickerBuilder setCancelColor(int color) {
        this.cancelColor = color;
        return this;
    }

    public OptionsPickerBuilder setSubmitColor(int color) {
        this.submitColor = color;
        return this;
    }

    public OptionsPickerBuilder setTextColorCenter(int color) {
        this.textColorCenter = color;
        return this;
    }

    /** Resets the linked columns when the first changes; this picker has one column, so nothing to keep. */
    public OptionsPickerBuilder isRestoreItem(boolean restore) {
        return this;
    }

    public <T> OptionsPickerView<T> build() {
        return new OptionsPickerView<>(context, listener, title, contentTextSize, dividerColor, bgColor,
                titleBgColor, cancelColor, submitColor, textColorCenter);
    }
}
