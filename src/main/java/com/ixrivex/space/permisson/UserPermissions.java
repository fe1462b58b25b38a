/*
 * Holds one shared PermissionBase per recorded consent, each backed by its own preferences file,
 * and combines the install and Android ID flags into a single yes/no check.
 */
package com.ixrivex.space.permisson;

import android.content.Context;

public class UserPermissions {

    //应用首次安装
    public static final PermissionBase Install = new PermissionBase("FirstTime");

    //获取Android ID
    public static final PermissionBase AndroidID = new PermissionBase("AndroidID");

    //获取IP地址权限
    public static final PermissionBase IP = new PermissionBase("IP");

    //上传日志权限
    public static final PermissionBase UploadLog = new PermissionBase("UploadLog");


    /**
     * 是否能使用友盟
     * @param context 上下文
     * @return 是否能使用
     */
    public static boolean isCanUseUmeng(Context context) {
        //安装时间
        if (Install.isFirstInstall(context)) {
            // Returns false while the install flag is unset, whatever the Android ID consent is;
            // the method returns true only when both flags hold nonzero times.
            return false;
        }
        //获取AndroidID权限
        return !AndroidID.isFirstInstall(context);
    }
}
