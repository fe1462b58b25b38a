/*
 * Stand-in for the Android-PickerView library, written for this project: a one-column picker shown
 * as an AlertDialog with a single-choice list (the selected option checked), cancel and confirm.
 * Confirm calls the listener with the chosen index.
 */
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import java.util.ArrayList;
import java.util.List;

public class OptionsPickerView<T> {

    private final Context context;
    private final OnOptionsSelectListener listener;
    private final String title;
    private final int textSize, dividerColor, bgColor, titleBgColor, cancelColor, submitColor, textColorCenter;
    private List<T> items = new ArrayList<>();
    private int selected;

    public OptionsPickerView(Context context, OnOptionsSelectListener listener, String title, int textSize,
                             int dividerColor, int bgColor, int titleBgColor, int cancelColor,
                             int submitColor, int textColorCenter) {
        this.context = context;
        this.listener = listener;
        this.title = title;
        this.textSize = textSize;
        this.dividerColor = dividerColor;
        this.bgColor = bgColor;
        this.titleBgColor = titleBgColor;
        this.cancelColor = cancelColor;
        this.submitColor = submitColor;
        this.textColorCenter = textColorCenter;
    }

    public void setPicker(List<T> options) {
        items = options == null ? new ArrayList<>() : options;
    }

    public void setSelectOptions(int option1) {
        selected = option1;
    }

    public void show() {
        if (selected < 0 || selected >= items.size()) {
            selected = 0;
        }
        List<String> labels = new ArrayList<>();
        for (T item : items) {
            labels.add(String.valueOf(item));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.select_dialog_singlechoice, android.R.id.text1, labels) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                if (tv instanceof CheckedTextView && position == selected) {
                    tv.setTextColor(textColorCenter);
                }
                return tv;
            }
        };
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        titleView.setBackgroundColor(titleBgColor);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());
        titleView.setPadding(pad, pad, pad, pad);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setCustomTitle(titleView)
                .setSingleChoiceItems(adapter, selected, (d, which) -> {
                    selected = which;
                    adapter.notifyDataSetChanged();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.show();
        View submit = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        submit.setOnClickListener(v -> {
            dialog.dismiss();
            if (listener != null && !items.isEmpty()) {
                listener.onOptionsSelect(selected, 0, 0, v);
            }
        });
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(submitColor);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(cancelColor);
        ListView list = dialog.getListView();
        list.setBackgroundColor(bgColor);
        list.setDivider(new ColorDrawable(dividerColor));
        list.setDividerHeight(1);
    }
}
