/*
 * Launch screen that runs full screen in portrait and decides where the app goes next. On first
 * install it shows the agreement dialog. Accepting marks the install and opens MyActivity with
 * isFirstEnter true, and declining clears the install time and closes. Later launches go straight
 * to MyActivity with false. Each path to MyActivity finishes this screen.
 */
package com.ixrivex.space;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixrivex.space.activity.MyActivity;
import com.ixrivex.space.permisson.UserPermissions;
import com.ixrivex.space.view.AgreementDialog;

public class StartActivity extends AppCompatActivity {

    private TextView tv_tips;
    private AgreementDialog agreementDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Transparent bars and no window background leave the layout drawn edge to edge with
        // nothing painted under it.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 竖屏
        getWindow().setBackgroundDrawable(null);

        setContentView(R.layout.activity_start);
        tv_tips = findViewById(R.id.tv_tips);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Android 11 and later hide both system bars through WindowInsetsController, while older
        // versions use the immersive flags. In both cases a swipe brings the bars back only
        // briefly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowInsetsController insetsController =
                    getWindow().getInsetsController();
            if (insetsController != null) {
                insetsController.hide(
                        WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                insetsController
                        .setSystemBarsBehavior(
                                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            //noinspection deprecation
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        // Runs on every resume; the agreement dialog is shown once, and the launch of MyActivity
        // ends this screen.
        openAppActivity();
    }

    /**
     * 判断是否显示隐私页面
     */
    public void openAppActivity() {
        // 条件1：是否首次安装
        if (UserPermissions.Install.isFirstInstall(this)) {
            tv_tips.setText("初次使用...");
            // The dialog cannot be cancelled, so one already shown is still open on a later resume.
            if (agreementDialog == null) {
                agreementDialog = getAgreementDialog();
                agreementDialog.show(); // 请求为每次都请求。
            }
        } else {
            // 不是第一安装
            startLoadDatas(false);
        }
    }

    private AgreementDialog getAgreementDialog() {
        AgreementDialog dialog = new AgreementDialog(this);
        dialog.setDialogCallback(new AgreementDialog.Dialogcallback() {
            @Override
            public void ok(String agreementStr) {
                // 如果程序第一次安装时点击确定按钮， 将第一次安装标志设置为true
                UserPermissions.Install.setFirstInstalled(StartActivity.this);
                // The install flag is set before moving on, so later launches skip the dialog.
                startLoadDatas(true);
            }

            @Override
            public void exit() {
                // Clears the install record and closes the screen, so the dialog shows again on
                // the next launch.
                UserPermissions.Install.removeInstallTime(StartActivity.this);
                finish();
            }
        });
        return dialog;
    }


    /**
     * 启动程序默认加载数据
     *
     */
    private void startLoadDatas(boolean isFirstEnter) {
        // The background thread only posts back to the main looper, so the intent and finish run
        // on the UI thread.
        new Thread(() -> {
            // 回到主线程启动主界面
            new Handler(Looper.getMainLooper()).post(() -> {
                Intent intent = new Intent(this, MyActivity.class);
                intent.putExtra("isFirstEnter", isFirstEnter);
                startActivity(intent);
                // Back from the main screen leaves the app instead of returning here.
                finish();
            });
        }).start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Home are consumed here, so this screen cannot be left with Back while the
        // dialog decides.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
