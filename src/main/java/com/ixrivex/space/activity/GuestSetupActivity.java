/*
 * Screen of four switches for the guest permissions of DPlayUser record 1: download, upload,
 * folder creation and file deletion. setData sets each switch and its label from the UserGuest
 * flags. Each switch's change listener writes its flag back and calls superModify at once, so
 * neither button has anything left to save.
 */
package com.ixrivex.space.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.ixrivex.space.R;
import com.ixrivex.space.data.table.data.DPlayUser;
import com.ixrivex.space.data.table.data.UserGuest;

public class GuestSetupActivity extends BaseActivity implements View.OnClickListener {

    private ImageView iv_back;
    private ImageView iv_ok;
    private Switch sw_download;
    private Switch sw_upload;
    private Switch sw_createfolder;
    private Switch sw_deletefile;
    private TextView tv_download;
    private TextView tv_upload;
    private TextView tv_createfolder;
    private TextView tv_deletefile;
    private DPlayUser dPlayUser;
    @Override
    protected boolean isStatusBarHasBg() {
        return true;
    }
    @Override
    protected int setLayout() {
        return R.layout.activity_guestsetup;
    }
    @Override
    protected void setView() {
        // Loaded before the listeners below, which capture it.
        dPlayUser = DPlayUser.data(1L);
        iv_back = findViewById(R.id.iv_back);
        iv_ok = findViewById(R.id.iv_ok);
        sw_download = findViewById(R.id.sw_download);
        sw_upload = findViewById(R.id.sw_upload);
        sw_createfolder = findViewById(R.id.sw_createfolder);
        sw_deletefile = findViewById(R.id.sw_deletefile);
        tv_download = findViewById(R.id.tv_download);
        tv_upload = findViewById(R.id.tv_upload);
        tv_createfolder = findViewById(R.id.tv_createfolder);
        tv_deletefile = findViewById(R.id.tv_deletefile);
        iv_back.setOnClickListener(this);
        iv_ok.setOnClickListener(this);
        // sw_download and three labels get this click listener, but onClick handles only the two
        // buttons, so these clicks do nothing there; switch changes are handled by the change
        // listeners.
        sw_download.setOnClickListener(this);
        tv_upload.setOnClickListener(this);
        tv_createfolder.setOnClickListener(this);
        tv_deletefile.setOnClickListener(this);
        // Each toggle shows "已开" when on and R.string.closed when off, sets the matching UserGuest
        // flag and calls superModify on the user.
        sw_download.setOnCheckedChangeListener((buttonView, isChecked) -> {
            tv_download.setText(isChecked ? "已开" : getString(R.string.closed));
            dPlayUser.getUserMaster().getUserGuest().setEnableDownload(isChecked);
            dPlayUser.superModify();
        });
        sw_upload.setOnCheckedChangeListener((buttonView, isChecked) -> {
            tv_upload.setText(isChecked ? "已开" : getString(R.string.closed));
            dPlayUser.getUserMaster().getUserGuest().setEnableUpload(isChecked);
            dPlayUser.superModify();
        });
        sw_createfolder.setOnCheckedChangeListener((buttonView, isChecked) -> {
            tv_createfolder.setText(isChecked ? "已开" : getString(R.string.closed));
            dPlayUser.getUserMaster().getUserGuest().setEnableCreateFolder(isChecked);
            dPlayUser.superModify();
        });
        sw_deletefile.setOnCheckedChangeListener((buttonView, isChecked) -> {
            tv_deletefile.setText(isChecked ? "已开" : getString(R.string.closed));
            dPlayUser.getUserMaster().getUserGuest().setEnableDeleteFile(isChecked);
            dPlayUser.superModify();
        });
    }
    @Override
    protected void setData() {
        final UserGuest userGuest = dPlayUser.getUserMaster().getUserGuest();
        final boolean enableDownload = userGuest.getEnableDownload();
        // setChecked fires the change listener only when the state actually changes, so loading
        // can run a write-back too. The labels are set here for switches whose state did not
        // change.
        sw_download.setChecked(enableDownload);
        tv_download.setText(enableDownload ? "已开" : getString(R.string.closed));
        final boolean enableUpload = userGuest.getEnableUpload();
        sw_upload.setChecked(enableUpload);
        tv_upload.setText(enableUpload ? "已开" : getString(R.string.closed));
        final boolean enableCreateFolder = userGuest.getEnableCreateFolder();
        sw_createfolder.setChecked(enableCreateFolder);
        tv_createfolder.setText(enableCreateFolder ? "已开" : getString(R.string.closed));
        final boolean enableDeleteFile = userGuest.getEnableDeleteFile();
        sw_deletefile.setChecked(enableDeleteFile);
        tv_deletefile.setText(enableDeleteFile ? "已开" : getString(R.string.closed));
    }
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                //返回
                finish();
                break;
            case R.id.iv_ok:
                // Nothing is saved here; each toggle was already passed to superModify by its
                // listener.
                finish();
                break;
        }
    }
}
