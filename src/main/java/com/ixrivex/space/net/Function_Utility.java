/*
 * Builds and prepares the app's download folders. getAppRootPath uses a downloads folder under the
 * public Downloads directory when external storage is mounted, or under the app cache otherwise,
 * and creates it with a .nomedia marker. getUpgradePath adds an app subfolder beneath that root.
 * The cache branch reads the context stored by setAppContext, so setAppContext must be called
 * first.
 */
package com.ixrivex.space.net;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class Function_Utility {

	private static Context mAppContext;

	public static void setAppContext(Context appContext) {
		mAppContext = appContext;
	}

	/***
	 * 获取升级文件存放目录
	 */
	public static String getUpgradePath() {
		String path = getAppRootPath() + "/app/";
		File upgradeFile = new File(path);
		if (!upgradeFile.isDirectory()) {
			upgradeFile.mkdirs();
		}
		return path;
	}

	/***
	 * path 获取根路径
	 */
	public static String getAppRootPath() {
		String publicPath;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			publicPath = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOWNLOADS) + "/downloads";

		} else {
			publicPath = getAppContext().getCacheDir() + "/downloads";
		}
		File path = new File(publicPath);
		if (!path.exists()) {
			path.mkdirs();
		}
		//创建.nomedia文件，系统图库不读取该目录文件
		File nomediaFile = new File(publicPath + "/.nomedia");
		if (!nomediaFile.exists()) {
			try {
				nomediaFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return publicPath;
	}

	public static Context getAppContext() {
		return mAppContext;
	}
}
