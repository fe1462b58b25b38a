/*
 * Presents a bottom sheet listing permissions and asking the user to authorize or cancel. The
 * caller passes the text to show as the tag argument of show, which stores it in a field.
 * onViewCreated then puts that text in the TextView and wires the two buttons to the callback's
 * apply or reject, each followed by dismiss.
 */
package com.ixrivex.space.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.ixrivex.space.R;

public class AuthorizationBottomSheet extends BottomSheetDialogFragment {


    private AuthorizationBottomSheet.Callback callback;

    private String permissions_list;

    /**
     * Fragments may be recreated through this constructor; such a sheet has no callback and, since
     * the text is set only in show, an empty list, so its buttons only dismiss it.
     */
    public AuthorizationBottomSheet() {
    }

    public AuthorizationBottomSheet(AuthorizationBottomSheet.Callback callback) {
        this.callback = callback;
    }

    @Override
    public void show(FragmentManager manager, @Nullable String tag) {



        // super.show commits its transaction asynchronously, so assigning the field afterwards
        // still happens before onViewCreated reads it.
        super.show(manager, tag);
        this.permissions_list =tag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_bottom_sheet_authorization, container, false);
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Back presses and taps outside do not close the sheet, so it ends through a button unless
        // dismissed by code.
        setCancelable(false);
        Button authorize_button = view.findViewById(R.id.authorize_button);
        Button cancel_button = view.findViewById(R.id.cancel_button);
        TextView tv_permissions_list = view.findViewById(R.id.permissions_list);
        tv_permissions_list.setText(permissions_list);

        authorize_button.setOnClickListener((clickedView) -> {
                    if (this.callback != null)
                        this.callback.apply();
                    dismiss();
                }
        );

        cancel_button.setOnClickListener((clickedView) -> {
                    if (this.callback != null)
                        this.callback.reject();
                    dismiss();
                }
        );
    }



    public interface Callback{
        public void apply();
        public void reject();
    }
}
