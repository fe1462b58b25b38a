package com.ixrivex.space;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.ixrivex.space.activity.SetupActivity;
import com.ixrivex.space.data.RM;
import com.ixrivex.space.data.memory.Memory;
import com.ixrivex.space.data.table.data.DPlayUser;
import com.ixrivex.space.db.DataBaseMgr;
import com.ixrivex.space.net.Function_Utility;
import com.ixrivex.space.service.SM;
import com.ixrivex.space.util.CrashHandler;

import java.io.File;

/**
 * Starts what lives for the whole process: crash logging, the database and the memory store
 * over it, the id counter and the server manager.
 */
public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        CrashHandler.getInstance().init(this, getFilesDir() + File.separator + "crash" + File.separator);
        Function_Utility.setAppContext(this);
        DataBaseMgr.Init(this);
        // Collections keep the db they are made with, so this comes before the first one.
        Memory.data.setDb(DataBaseMgr.M().getDb());
        RM.initInstance(new Handler(Looper.getMainLooper()));
        SM.playSM.Init(this);
        // the language chosen in the settings (DPlayUser.defaultLang) holds from the start
        SetupActivity.changeLanguage(this, RM.langs[DPlayUser.data(1L).getDefaultLang()]);
    }

    /**
     * The versionName of the manifest, sent to the update server as "appver".
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
