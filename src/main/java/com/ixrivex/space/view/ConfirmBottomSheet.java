/*
 * Bottom sheet dialog that asks the user to authorize or cancel and shows a text passed in as the
 * show tag. show stores the tag, and onViewCreated later puts it into the permissions_list text
 * view and wires both buttons; each button reports to the optional Callback, then dismisses the
 * sheet.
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

public class ConfirmBottomSheet extends BottomSheetDialogFragment {

    private Callback callback;
    private String permissions_list;

    /**
     * With no callback, as when the framework recreates the fragment through this constructor,
     * both buttons only dismiss.
     */
    public ConfirmBottomSheet() {
    }

    public ConfirmBottomSheet(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        super.show(manager, tag);
        // The tag doubles as the displayed text and is read later in onViewCreated.
        permissions_list = tag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_bottom_sheet_confirm, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button authorize_button = view.findViewById(R.id.authorize_button);
        Button cancel_button = view.findViewById(R.id.cancel_button);
        TextView permissions_list = view.findViewById(R.id.permissions_list);
        // this.permissions_list is the stored tag, shadowed here by the local text view.
        permissions_list.setText(this.permissions_list);
        authorize_button.setOnClickListener(v -> {
            if (callback != null) {
                callback.apply();
            }
            this.dismiss();
        });
        cancel_button.setOnClickListener(v -> {
            if (callback != null) {
                callback.reject();
            }
            this.dismiss();
        });
    }

    /**
     * apply is called on authorize, reject on cancel.
     */
    public interface Callback {
        void apply();

        void reject();
    }

}
