/*
 * Checks with the app server whether a newer version exists and acts on the answer. getPlatformVal
 * turns the manifest's channel meta-data into a platform number, which is sent with the installed
 * versionName in both requests. setCheckUpdateText fetches a tip line for a label, and checkUpdate
 * fetches the version verdict. checkUpdate's callback stores the new version and download address
 * in fields, then opens the device's store page or shows MyVersionDialog, whose update callback
 * reads the stored address and starts VersionService. Both requests run only when
 * SaveAPPData.isSupportUpdate is set.
 */
package com.ixrivex.space.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.ixrivex.space.R;
import com.ixrivex.space.config.AppConfig;
import com.ixrivex.space.config.SaveAPPData;
import com.ixrivex.space.interfaces.HttpRequestNew;
import com.ixrivex.space.net.HttpClientRequest;
import com.ixrivex.space.net.VersionService;
import com.ixrivex.space.view.AppUpdateLoadDialog;
import com.ixrivex.space.view.MyTextView;
import com.ixrivex.space.view.MyVersionDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VersionUtil {

    /**
     * Chosen from need_update in the checkUpdate response and shown either in the dialog or in the
     * up-to-date toast.
     */
    private String  versionMessage;
    /**
     * Set by the checkUpdate response and read by the dialog's update callback, so a download can
     * only start after a response has arrived.
     */
    private String  versionPath;
    private String new_version;
    private Activity activity ;
    /**
     * The activity supplies the package info, starts the download service and receives the
     * callback's toasts. Server responses instead use whichever activity AppManager reports as
     * current.
     */
    public VersionUtil( Activity activity) {

        this.activity=activity;

    }

    /**
     * Reads the WLT_CHANNEL string from the application's manifest meta-data and maps each known
     * channel name to a number from 1 to 8. A missing package, missing meta-data or missing key
     * leaves channelName empty. No branch then matches and the default 1 is returned, which is
     * also the first channel's number.
     */
    public  static  int getPlatformVal(Context context) {
        String channelName="";
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = applicationInfo.metaData;
            if (metaData != null) {
                if (metaData.containsKey("WLT_CHANNEL")) {
                    channelName = metaData.getString("WLT_CHANNEL");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        int platform_value = 1;

        if (channelName.equals("build_offical")) {
            platform_value = 1;
        } else if (channelName.equals("build_xiaomi")) {
            platform_value = 2;
        } else if (channelName.equals("build_oppo")) {
            platform_value = 3;
        } else if (channelName.equals("build_vivo")) {
            platform_value = 4;
        } else if (channelName.equals("build_huawei")) {
            platform_value = 5;
        } else if (channelName.equals("build_yingyongbao")) {
            platform_value = 6;
        } else if (channelName.equals("build_oneplus")) {
            platform_value = 7;
        } else if (channelName.equals("build_honor")) {
            platform_value = 8;
        }
        return platform_value;

    }

    /*是否支持检查更新*/
   public  static boolean canCheckUpdate(Context context) {

        // The context is ignored; the answer comes from the shared flag alone.
        return SaveAPPData.isSupportUpdate;
    }
    /**
     * Hides the label first, so it stays hidden unless the server answers with a non-empty tips
     * string. If the installed version name cannot be read, it returns without sending a request.
     */
    public void setCheckUpdateText(MyTextView myTextView) {
        myTextView.setVisibility(View.GONE);
        String versionName;

        try {
            versionName =  activity.getPackageManager().getPackageInfo( activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
        if( canCheckUpdate( activity)){
            int platform_value = getPlatformVal( activity);

            final Map<String, Object> params = new HashMap<String, Object>();
            params.put("version", versionName);
            params.put("platform_value", platform_value);

            HttpClientRequest.getRequestsNew(activity, "https://app.example/app/checkvertips_easyft_async.wlt", params, new HttpRequestNew() {
                @Override
                public void onResponse(int status, String response, int wltsubcode, JSONArray wltdata, JSONObject wltcount) {

                    // A failure shows the server's response text as a toast on the activity that
                    // is current when the answer arrives, which need not be the one passed in.
                    Activity currentActivity = AppManager.M().currentActivity();
                    if (status != AppConfig.SUCCESS) {
                        ToastManager.showShortToast(currentActivity, response);

                    } else {
                        // Only the first object of the data array is read.
                        JSONObject jsonObject = wltdata.optJSONObject(0);
                        String tips = jsonObject.optString("tips");
                        if (!tips.isEmpty()) {
                            myTextView.setText(tips);
                            myTextView.setVisibility(View.VISIBLE);
                        }

                    }
                }
            });
        }
    }
    /**
     * isShow matters only when the app is already current: true shows a confirming toast and false
     * shows nothing. A new version is announced either way. Unlike setCheckUpdateText, an
     * unreadable version name is reported with a long toast.
     */
    public void checkUpdate(final boolean isShow) {
        String versionName = "";
        try {
            versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(activity, "未能获得版本号", Toast.LENGTH_LONG).show();
            return;
        }

              if( canCheckUpdate( activity)){
                  int platform_value = getPlatformVal( activity);
                final Map<String, Object> params = new HashMap<String, Object>();
                params.put("version", versionName);
                params.put("platform_value",platform_value);

                HttpClientRequest.getRequestsNew(activity, "https://app.example/app/checkversion_easyft_async.wlt", params, new HttpRequestNew() {
                    @Override
                    public void onResponse(int status, String response, int wltsubcode, JSONArray wltdata, JSONObject wltcount) {

                        Activity currentActivity = AppManager.M().currentActivity();
                        if (status != AppConfig.SUCCESS) {
                            ToastManager.showShortToast(currentActivity, response);

                        } else {
                            JSONObject jsonObject = wltdata.optJSONObject(0);

                            new_version = jsonObject.optString("new_version");
                            versionPath = jsonObject.optString("download_addr");
                            int need_update = jsonObject.optInt("need_update");
                           int update_action=jsonObject.optInt("update_action");


                            // need_update 0 means the app is current, 1 means the update is
                            // optional, and any other value means it is required. The same number
                            // is passed to MyVersionDialog, which treats only 2 as required.
                            if (need_update == 0) {
                                versionMessage = "已是最新版本";
                            } else if (need_update == 1) {
                                versionMessage = "有新版本，可以选择更新";
                            } else {
                                versionMessage = "有新版本，需要更新后再使用";
                            }

                            if (need_update != 0) {
                                // update_action 0 sends the user to the store listing instead of
                                // the dialog, so no download starts from here and versionPath goes
                                // unused.
                                if(update_action==0){
                                    openAppRating(  currentActivity );
                                }else {
                                    MyVersionDialog myVersionDialog = new MyVersionDialog(  currentActivity, new_version, versionMessage, need_update);
                                    // The callback is registered before show, so a tap always
                                    // finds it set.
                                    myVersionDialog.setDialogCallback(dialogcallback);
                                    myVersionDialog.show();
                                }

                            } else {
                                if (isShow) {
                                    Toast.makeText(AppManager.M().currentActivity(), versionMessage, Toast.LENGTH_LONG).show();
                                }

                            }
                        }
                    }
                });
        }
    }
    /*版本更新对话框的回调*/
    MyVersionDialog.Dialogcallback dialogcallback = new MyVersionDialog.Dialogcallback() {
        // Clears the stored show-dialog value, shows the download progress dialog, then passes
        // versionPath to VersionService through download.
        @Override
        public void update() {
            SaveAPPData saveAPPData = new SaveAPPData();
            saveAPPData.SaveUpdateDialogIsShow( activity, "");

            AppUpdateLoadDialog appUpdateLoadDialog=new AppUpdateLoadDialog( activity);
            appUpdateLoadDialog.show();

            download( versionPath);
            Toast.makeText( activity, R.string.downloading, Toast.LENGTH_LONG).show();
        }
        @Override
        public void dialogdo(String saveresult) {

        }
        // Shows only a toast; MyVersionDialog ends the app itself after calling this.
        @Override
        public void exit() {
            if( activity!=null){
                Toast.makeText( activity, R.string.updateExit, Toast.LENGTH_LONG).show();
            }
        }
    };
   /**
    * Picks the store intent by a substring of the lowercased device brand. Each known brand gets
    * its own URI scheme and store package, so the listing opens in that store only. Any other
    * brand gets a short toast and no activity is started.
    */
   public  void openAppRating(Activity context) {
        String pkgName = context.getPackageName();

        Intent intent = new Intent(Intent.ACTION_VIEW);

        String brand = Build.BRAND.toLowerCase();
        if (brand.contains("honor")) {
            intent.setData(Uri.parse("market://details?id=" + pkgName));
            intent.setPackage("com.hihonor.appmarket");

        } else if ( brand.contains("huawei")) {
            intent.setData(Uri.parse("market://details?id=" + pkgName));
            intent.setPackage("com.huawei.appmarket");

        } else if ( brand.contains("xiaomi")) {
            intent.setData(Uri.parse("miui://appdetail/" + pkgName));
            intent.setPackage("com.xiaomi.market");

        } else if ( brand.contains("oppo")) {
            intent.setData(Uri.parse("market://details?id=" + pkgName));
            intent.setPackage("com.oppo.market");

        } else if ( brand.contains("vivo")) {
            intent.setData(Uri.parse("vivo://store/apps/details?id=" + pkgName));
            intent.setPackage("com.vivo.appstore");

        } else if ( brand.contains("meizu")) {
            intent.setData(Uri.parse("market://details?id=" + pkgName));
            intent.setPackage("com.meizu.mstore");

        } else if ( brand.contains("samsung")) {
            intent.setData(Uri.parse("market://details?id=" + pkgName));
            intent.setPackage("com.sec.android.app.samsungapps");

        } else {
            Toast.makeText(context, "暂未上架，敬请期待", Toast.LENGTH_SHORT).show();
            return;
        }
        context.startActivity(intent);
    }
    /**
     * Starts VersionService with the address under the extra key url; the service does the
     * download.
     */
    public  void download(String downloadPath) {
        Intent intent = new Intent( activity, VersionService.class);
        intent.putExtra("url", downloadPath);
        activity.startService(intent);
    }
}
