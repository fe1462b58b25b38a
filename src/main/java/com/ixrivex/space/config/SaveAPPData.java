/*
 * Names SharedPreferences files and keys and wraps their reads and writes in static helpers. The
 * user id, token, account type, phone and company flag share the USERID_TOKEN file; the
 * store-manager and call-phone flags share AUTHOR_REMINDER; the camera flag, update-dialog flag
 * and saved account each use a file of their own. Writers use apply, so memory updates at once and
 * disk later. SaveUserInfo writes a private file instead of preferences, and getPlatformVal reads
 * manifest meta-data.
 */
package com.ixrivex.space.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class SaveAPPData {
    /**
     * File name, not a key: SaveUserID, SaveHasCompany and the getMy readers all open this file,
     * and USER_ID, TOKEN, ACCOUNT_TYPE, PHONE and HAS_COMPANY are entries inside it.
     */
    public static String USERID_TOKEN = "user_id_token";
    public static String USER_ID = "userIDNew";
    public static String TOKEN = "tokenNew";//和服务器端沟通需要的唯一人的标识
    public static String ACCOUNT_TYPE = "accountType";

    public static String UPDATE_APP = "UPDATE_APP";
    public static String SHOW_AGREEMENT_DIALOG = "SHOW_AGREEMENT_DIALOG";
    public static String SHOW_AGREEMENT = "SHOW_AGREEMENT";

    public static String DATA_ICON = "data_icon";
    public static String PHONE = "phone";
    public static String NAME = "name";
    public static String PHOTO = "photo";
    public static boolean isSupportUpdate = true;

    public static String UPDATE_APP_INFO = "UPDATE_APP_INFO";
    public static String UPDATE_APP_IS_SHOW = "UPDATE_APP_IS_SHOW";
    public static String DIALOG_APP_IS_SHOW = "DIALOG_APP_IS_SHOW";

    /**
     * Used as the file name by SaveUserConfig; the account itself goes under NAME, the password
     * under PASSWORD.
     */
    public static String USER_ACCOUNT = "account";
    public static String PATH = "path";
    public static String PASSWORD = "password";

    public static String HAS_COMPANY = "has_company";//该用户的公司

    // 权限 -------------------------------------
    public static String AUTHOR_STORE_MANAGER = "AUTHORISATION_STOREMGR";
    /**
     * File holding the store-manager and call-phone flags, each under its own key.
     */
    public static String AUTHOR_REMINDER = "AUTHORISATION_REMINDER";
    /**
     * Grants are stored as the string "true", not a boolean, so readers must use getString and
     * compare text.
     */
    public static void authorStoreMgr (Context context) {
        SharedPreferences prefs = context.getSharedPreferences(AUTHOR_REMINDER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(AUTHOR_STORE_MANAGER, "true");
        editor.apply();
    }
    /**
     * Revoking removes the key rather than storing "false", so a later read gets whatever default
     * the caller passes.
     */
    public static void unAuthorStoreMgr (Context context) {
        SharedPreferences prefs = context.getSharedPreferences(AUTHOR_REMINDER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(AUTHOR_STORE_MANAGER);
        editor.apply();
    }
    public static String AUTHOR_CALLPHONE = "AUTHORISATION_CALLPHONE";
    public static void authorCallphone (Context context) {
        SharedPreferences prefs = context.getSharedPreferences(AUTHOR_REMINDER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(AUTHOR_CALLPHONE, "true");
        editor.apply();
    }
    public static void unAuthorCallphone (Context context) {
        SharedPreferences prefs = context.getSharedPreferences(AUTHOR_REMINDER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(AUTHOR_CALLPHONE);
        editor.apply();
    }

    /**
     * Unlike the other two flags, the camera flag uses this one name as both file and key.
     */
    public static String AUTHOR_CAMERA = "AUTHORISATION_CAMERA";
    public static void authorTakePhotos (Context context) {
        SharedPreferences prefs = context.getSharedPreferences(AUTHOR_CAMERA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(AUTHOR_CAMERA, "true");
        editor.apply();
    }
    public static void unAuthorGrantCamera (Context context) {
        SharedPreferences prefs = context.getSharedPreferences(AUTHOR_CAMERA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(AUTHOR_CAMERA);
        editor.apply();
    }
    // 权限 -------------------------------------

    public static String TMP_SERVER = "TMP_SERVER";
    public static String TMP_SERVER_CONF = "TMP_SERVER_CONF";
    public static String TMP_JOB = "TMP_JOB";
    public static String TMP_JOB_TITLE = "TMP_JOB_TITLE";
    public static String TMP_JOB_CONTENT = "TMP_JOB_CONTENT";

    /**
     * MODE_PRIVATE replaces any earlier content, leaving one record such as "a##b" for account "a"
     * and password "b"; the result is true only once write has returned.
     */
    public static boolean SaveUserInfo(Context context, String account, String password) {
        boolean saved = false;
        try (FileOutputStream out = context.openFileOutput("Info.txt", Context.MODE_PRIVATE)) {
            out.write((account + "##" + password).getBytes());
            saved = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return saved;
    }


    // push 消息 ---------------------------------------
    public static String pushMessage = "";
    public static String pushMessage2 = "";
    // -- End. push 消息 --------------------------------

    public static String CUSTOMER_SERVICE_PHONE = "000-0000000";

    /**
     * Only puts, no clear, so a PHONE saved earlier stays in the file alongside the new id and
     * token.
     */
    public static void SaveUserID(Context context, int userIDNew, String token, int accountType) {
        SharedPreferences prefs = context.getSharedPreferences(USERID_TOKEN, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(USER_ID, userIDNew);
        editor.putString(TOKEN, token);
        editor.putInt(ACCOUNT_TYPE, accountType);
        editor.apply();
    }

    /**
     * Same as the overload above, plus the phone under PHONE in the same file.
     */
    public static void SaveUserID(Context context, String phone, int userIDNew, String token, int accountType) {
        SharedPreferences prefs = context.getSharedPreferences(USERID_TOKEN, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PHONE, phone);
        editor.putInt(USER_ID, userIDNew);
        editor.putString(TOKEN, token);
        editor.putInt(ACCOUNT_TYPE, accountType);
        editor.apply();
    }

    /**
     * Writes to its own file named UPDATE_APP_IS_SHOW, under key DIALOG_APP_IS_SHOW, kept as a
     * string.
     */
    public static void SaveUpdateDialogIsShow(Context context, String isShow) {
        SharedPreferences prefs = context.getSharedPreferences(UPDATE_APP_IS_SHOW, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(DIALOG_APP_IS_SHOW, isShow);
        editor.apply();
    }

    public static void SaveUserConfig(Context context, String account, String password) {
        SharedPreferences prefs = context.getSharedPreferences(USER_ACCOUNT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(NAME, account);
        editor.putString(PASSWORD, password);
        editor.apply();
    }

    //保存登录用户是否有所属的公司
    public static void SaveHasCompany(Context context, int isHasCompany) {
        // Stored as an int in the shared USERID_TOKEN file, next to the user id and token.
        SharedPreferences prefs = context.getSharedPreferences(USERID_TOKEN, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt(HAS_COMPANY, isHasCompany);
        editor.apply();
    }

    /**
     * Returns 0 when nothing is saved, the same as a stored id of 0; getMyAccountType behaves the
     * same way.
     */
    public static int getMyId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SaveAPPData.USERID_TOKEN, Context.MODE_PRIVATE);
        return prefs.getInt(SaveAPPData.USER_ID, 0);
    }


    //获取和服务器沟通需要的唯一人的标识
    public static String getMyToken(Context context) {
        // Empty string when no token has been saved yet.
        SharedPreferences prefs = context.getSharedPreferences(SaveAPPData.USERID_TOKEN, Context.MODE_PRIVATE);
        return prefs.getString(SaveAPPData.TOKEN, "");
    }

    public static String getMyPhone(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SaveAPPData.USERID_TOKEN, Context.MODE_PRIVATE);
        return prefs.getString(SaveAPPData.PHONE, "");
    }

    //获取用户类型
    public static int getMyAccountType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SaveAPPData.USERID_TOKEN, Context.MODE_PRIVATE);
        return prefs.getInt(SaveAPPData.ACCOUNT_TYPE, 0);
    }

    /**
     * Reads the WLT_CHANNEL meta-data entry from the manifest, falling back to "unknown" when
     * there is no meta-data, no such key, or the package lookup fails; a value that is not a
     * string comes back null from Bundle.getString.
     */
    public static String getPlatformVal(Context context) {
        String platform_channel_str = "unknown";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            if (bundle != null && bundle.containsKey("WLT_CHANNEL")) {
                platform_channel_str = bundle.getString("WLT_CHANNEL");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return platform_channel_str;
    }
}
