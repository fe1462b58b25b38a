/*
 * Bottom sheet fragment that shows a tip text and one button label, both passed in through show.
 * show stores them as fragment arguments, onViewCreated reads them back into the views, and a tap
 * runs the optional callback and then dismisses.
 */
package com.ixrivex.space.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.ixrivex.space.R;

/**
 * Bottom sheet with a tip and one button; the button runs the callback, then dismisses.
 */
public class TipsBottomSheet extends BottomSheetDialogFragment {

    private static final String KEY_TEXT = "text";
    private static final String KEY_BUTTON = "button";

    /**
     * Kept only in the field and not in the arguments, so an instance built through the
     * no-argument constructor has no callback.
     */
    private Callback callback;

    /**
     * Without a callback the button only dismisses.
     */
    public TipsBottomSheet() {
    }

    public TipsBottomSheet(Callback callback) {
        this.callback = callback;
    }

    public void show(@NonNull FragmentManager manager, String text, String button) {
        // Kept in the arguments so a re-created sheet shows the same texts.
        Bundle args = new Bundle();
        args.putString(KEY_TEXT, text);
        args.putString(KEY_BUTTON, button);
        setArguments(args);
        // The simple class name is the fragment tag.
        super.show(manager, getClass().getSimpleName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_bottom_sheet_tips, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView tip_list = view.findViewById(R.id.tip_list);
        Button ok_button = view.findViewById(R.id.ok_button);
        // Arguments are absent when the sheet is shown without this show overload; the layout's
        // own texts then stay.
        Bundle args = getArguments();
        if (args != null) {
            tip_list.setText(args.getString(KEY_TEXT));
            ok_button.setText(args.getString(KEY_BUTTON));
        }
        // The callback runs before dismiss, while the fragment is still attached.
        ok_button.setOnClickListener(v -> {
            if (callback != null) {
                callback.apply();
            }
            dismiss();
        });
    }

    public interface Callback {
        void apply();
    }
}
