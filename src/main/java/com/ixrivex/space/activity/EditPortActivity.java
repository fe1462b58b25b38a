/*
 * Screen that edits one of the two ports of DPlayUser record 1, chosen by the int extra "type": 1
 * edits the getPort value and 2 edits the getHttpsPort value. The confirm button parses the field,
 * checks the range and checks that the two ports differ. It stores the value only when it changed,
 * then returns 1 or 0 as the result code and closes.
 */
package com.ixrivex.space.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixrivex.space.R;
import com.ixrivex.space.data.table.data.DPlayUser;

public class EditPortActivity extends BaseActivity implements View.OnClickListener {

    private ImageView iv_back;
    private ImageView iv_ok;
    private EditText et_port;
    private DPlayUser dPlayUser;
    /**
     * Stays 0 until setView reads the extra; with 0, neither port is loaded or saved.
     */
    private int type = 0;
    @Override
    protected boolean isStatusBarHasBg() {
        return true;
    }
    @Override
    protected int setLayout() {
        return R.layout.activity_editport;
    }
    @Override
    protected void setView() {
        dPlayUser = DPlayUser.data(1L);
        Bundle bundle = getIntent().getExtras();
        // Without extras, setView returns before finding any views or setting listeners, so the
        // buttons stay unbound.
        if (bundle == null) {
            return;
        }
        type = bundle.getInt("type");
        iv_back = findViewById(R.id.iv_back);
        iv_ok = findViewById(R.id.iv_ok);
        et_port = findViewById(R.id.et_port);
        iv_back.setOnClickListener(this);
        iv_ok.setOnClickListener(this);
    }
    @Override
    protected void setData() {
        if (type == 1)
            et_port.setText("" + dPlayUser.getPort());
        if (type == 2)
            et_port.setText("" + dPlayUser.getHttpsPort());
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_ok:
                try {
                    // Non-numeric, empty or out-of-int text throws NumberFormatException, which
                    // the catch below handles.
                    int port = Integer.parseInt(et_port.getText().toString());
                    // Both bounds of the message are checked. Example: 1000 and 65335 are
                    // rejected, 1001 and 65334 are accepted.
                    if (port <= 1000 || port >= 65335) {
                        Toast.makeText(this,"请输入大于1000且小于65335的端口",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Becomes the result code: 1 when the stored port changed, 0 when the same
                    // value was confirmed.
                    int dataChanged = 0;
                    if (type == 1) {
                        // Each type is compared against the other server's port.
                        if (port == dPlayUser.getHttpsPort()) {
                            Toast.makeText(this, "两个端口不能设置相同", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (dPlayUser.getPort() != port) {
                            dataChanged = 1;
                            dPlayUser.setPort(port);
                        }
                    }
                    if (type == 2) {
                        if (port == dPlayUser.getPort()) {
                            Toast.makeText(this, "两个端口不能设置相同", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (dPlayUser.getHttpsPort() != port) {
                            dataChanged = 1;
                            dPlayUser.setHttpsPort(port);
                        }
                    }
                    // 0 equals RESULT_CANCELED and 1 equals RESULT_FIRST_USER, which is how the
                    // caller tells whether anything changed.
                    setResult(dataChanged);
                    finish();
                } catch (NumberFormatException e) {
                    Toast.makeText(this, "请输入整数类型", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
