/*
 * Screen that edits the password of DPlayUser record 1. setData loads the password into the text
 * field. The confirm button passes the new text to setPassword when it is at most 32 characters
 * long, then closes the screen.
 */
package com.ixrivex.space.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixrivex.space.R;
import com.ixrivex.space.data.table.data.DPlayUser;

public class EditPasswordActivity extends BaseActivity implements View.OnClickListener {

    private ImageView iv_back;
    private ImageView iv_ok;
    private EditText et_password;
    @Override
    protected boolean isStatusBarHasBg() {
        return true;
    }
    @Override
    protected int setLayout() {
        return R.layout.activity_editpassword;
    }
    @Override
    protected void setView() {
        iv_back = findViewById(R.id.iv_back);
        iv_ok = findViewById(R.id.iv_ok);
        et_password = findViewById(R.id.et_password);
        iv_back.setOnClickListener(this);
        iv_ok.setOnClickListener(this);
    }
    @Override
    protected void setData() {
        DPlayUser dPlayUser = DPlayUser.data(1L);
        et_password.setText(dPlayUser.getPassword());
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                //返回
                finish();
                break;
            case R.id.iv_ok:
                String newPassword = et_password.getText().toString();
                // length counts UTF-16 chars, so 32 is accepted and 33 is rejected; on rejection
                // the screen stays open.
                if (newPassword.length() > 32) {
                    Toast.makeText(this,"请输入长度不大于32的密码",Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    DPlayUser dPlayUser = DPlayUser.data(1L);
                    // An empty string passes the check and is stored as it is.
                    dPlayUser.setPassword(newPassword);
                }
                finish();
                break;
        }
    }
}
