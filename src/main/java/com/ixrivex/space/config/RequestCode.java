/*
 * Holds the request code for the storage-management permission request.
 */
package com.ixrivex.space.config;

public class RequestCode {

    // 所有文件管理存储权限
    public static final int STOREMGR_PERM_REQUEST_CODE = 0x400;

}
