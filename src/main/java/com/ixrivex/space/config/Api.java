/*
 * Holds build-time switches and server endpoints; each endpoint URL is formed by appending a path
 * to SERVER, and MAIN is the same string as SERVER.
 */
package com.ixrivex.space.config;

public class Api {
    public static final boolean isDebug = false;
    public static final String SERVER = "https://app.service.example/";
    public static final String MAIN = SERVER;

    public static final String GET_VERSION_FIND = SERVER + "app/checkversion_easyft_async.wlt";
    public static final String GET_VERSION_TIPS = SERVER + "app/checkvertips_easyft_async.wlt";
    public static final String UPDATE_ERROR_DATA = SERVER + "app/reportbugfile_easyft_async.wlt";
    /**
     * Both switches are final and false, so any branch on them is fixed when compiled.
     */
    public static final boolean isQuickMode = false; // 快速登录模式
    public static final boolean isClearDB = false; //清空数据库

}
