/*
 * Shows consent bottom sheets before the storage, location, IP, Android ID and log-upload
 * features. Each sheet is built from an AuthorizationBottomSheet callback and is shown through the
 * activity's support fragment manager, with its consent text passed to show. The storage and
 * location sheets hand off to system settings or the runtime permission dialog. The other three
 * sheets first record acceptance in the matching UserPermissions flag and then call the caller's
 * Callback, so later checks of that flag see consent as given.
 */
package com.ixrivex.space.permisson;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.ixrivex.space.activity.BaseActivity;
import com.ixrivex.space.view.AuthorizationBottomSheet;

/**
 * Each method shows an AuthorizationBottomSheet with its consent text; apply and reject are the
 * accept and decline outcomes of that sheet.
 */
public class PermissionWin {

    /**
     * Passed in by callers of the three recording methods, and invoked after the sheet's own toast
     * or flag write on decline or accept.
     */
    public interface Callback {
        void apply();

        void reject();
    }


    /**
     * On accept, opens the system all-files-access screen and does not wait for or check the
     * result; on decline, it only shows a toast.
     */
    public static void openMgrFilesPerm(BaseActivity currActivity) {
        AuthorizationBottomSheet sheet = new AuthorizationBottomSheet(
                new AuthorizationBottomSheet.Callback() {
                    @Override
                    public void apply() {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                        // The package: URI points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:" + currActivity.getPackageName()));
                        currActivity.startActivity(intent);
                    }

                    @Override
                    public void reject() {
                        Toast.makeText(currActivity, "权限被拒绝，服务可能无法正常运行。", Toast.LENGTH_SHORT).show();
                    }
                });
        sheet.show(currActivity.getSupportFragmentManager(), "- 我们尊重您的隐私，我们需要存储权限，以便保存文件、图片或让您访问本地资源。您的文件不会存储或共享。");
    }

    /**
     * On accept, starts the runtime fine-location request with request code 0x6f. The grant or
     * denial arrives in the activity's onRequestPermissionsResult, not here.
     */
    public static void openWifiLocation(BaseActivity currActivity) {
        AuthorizationBottomSheet sheet = new AuthorizationBottomSheet(new AuthorizationBottomSheet.Callback() {
            @Override
            public void apply() {
                ActivityCompat.requestPermissions(currActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0x6f);
            }

            @Override
            public void reject() {
                Toast.makeText(currActivity, "权限被拒绝，服务可能无法正常运行。", Toast.LENGTH_SHORT).show();
            }
        });

        sheet.show(currActivity.getSupportFragmentManager(), "- 我们尊重您的隐私，获取地理位置权限只是为了识别Wi-Fi网络。您的位置信息不会存储或共享。");
    }

    public static void openGetIP(BaseActivity currActivity, Callback callback) {
        AuthorizationBottomSheet sheet = new AuthorizationBottomSheet(new AuthorizationBottomSheet.Callback() {
            @Override
            public void apply() {
                // The flag is written before callback.apply, so code run by the callback already
                // sees the consent as recorded.
                UserPermissions.IP.setFirstInstalled(currActivity);
                callback.apply();
            }

            @Override
            public void reject() {
                // Decline leaves the stored flag untouched, so an earlier recorded consent stays
                // in effect.
                Toast.makeText(currActivity, "权限被拒绝，服务可能无法正常运行。", Toast.LENGTH_SHORT).show();
                callback.reject();
            }
        });
        sheet.show(currActivity.getSupportFragmentManager(), "- 我们尊重您的隐私，获取设备的IP地址，只是开启HTTP/HTTPS/分享服务/快速填入IP服务，并在本地网络中与其他设备交互，请授权以确保服务正常运行。");
    }

    public static void openGetAndroid(BaseActivity currActivity, Callback callback) {
        AuthorizationBottomSheet sheet = new AuthorizationBottomSheet(new AuthorizationBottomSheet.Callback() {

            @Override
            public void apply() {
                // This is the flag that isCanUseUmeng checks, so accepting here can turn that
                // check true once the install flag is also set.
                UserPermissions.AndroidID.setFirstInstalled(currActivity);
                callback.apply();
            }

            @Override
            public void reject() {
                Toast.makeText(currActivity, "您拒绝了权限，部分功能可能无法正常使用。", Toast.LENGTH_SHORT).show();
                callback.reject();
            }
        });


        sheet.show(
                currActivity.getSupportFragmentManager(),
                "- 我们需要获取您的设备标识符（Android ID），以帮助我们进行数据分析和程序优化。您的信息将严格按照隐私政策进行保护，仅用于提升应用的使用体验。"
        );
    }

    public static void openUploadLog(BaseActivity currActivity, Callback callback) {
        AuthorizationBottomSheet sheet = new AuthorizationBottomSheet(new AuthorizationBottomSheet.Callback() {
            @Override
            public void apply() {
                // The decline toast differs from the other sheets, but the flag handling is the
                // same: it is written only on accept.
                UserPermissions.UploadLog.setFirstInstalled(currActivity);
                callback.apply();
            }

            @Override
            public void reject() {
                Toast.makeText(currActivity, "如果您拒绝上传日志，您仍可以通过邮件或QQ向我们反馈问题，帮助我们进行数据分析和优化程序。", Toast.LENGTH_SHORT).show();
                callback.reject();
            }
        });

        sheet.show(
                currActivity.getSupportFragmentManager(),
                "- 为了帮助我们进行详细的数据分析并尽快修复问题，请上传错误日志文件。您的信息将严格遵守隐私政策，仅用于提升应用体验。"
        );
    }
}
