/*
 * Shows the activity_user_proto layout and loads no data; tapping the iv_hide image finishes the
 * activity and returns to the previous screen.
 */
package com.ixrivex.space.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.ixrivex.space.R;

public class UserProtoActivity extends BaseActivity {

    private ImageView iv_hide;


    protected int setLayout() {
        return R.layout.activity_user_proto;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    protected void setView() {
        iv_hide = findViewById(R.id.iv_hide);
        // The activity itself is passed as the listener, so it must be a View.OnClickListener for
        // the onClick below to receive the tap.
        iv_hide.setOnClickListener(this);
    }

    @Override
    protected void setData() {

    }



    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_hide:
                finish();
                break;
        }
    }
}
