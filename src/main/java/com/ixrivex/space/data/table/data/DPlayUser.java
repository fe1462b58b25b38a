/*
 * Account and server settings for one user, stored as a table record: ports, enable flags, login
 * state, tab state, file-type lists and a nested UserMaster. Every setter stores its value and
 * then calls modify(), so each change goes through the same change tracking as the other records.
 * data(id) fetches a record through the collection's get on the id column rather than through a
 * DMap. Boolean getters use the get prefix, not is.
 */
package com.ixrivex.space.data.table.data;

import com.ixrivex.space.data.memory.Memory;
import com.ixrivex.space.data.table.DSuper;

public class DPlayUser extends DSuper {
    private String account;
    private String sid;
    /**
     * Held as text, like writable, not as a boolean.
     */
    private String is_admin;
    private String email;
    private String writable;
    /**
     * A long, like curTabExpire; this class sets no unit for it.
     */
    private long lastLogin;
    /**
     * One of three port fields, with wsPort and httpsPort, each a plain int stored as given.
     */
    private int port;
    private boolean enable;
    private int wsPort;
    private String password;
    private String loginIP;
    private boolean needlogin;
    private int defaultTab;
    /**
     * Kept apart from AndroidID; each has its own getter and setter.
     */
    private String shareCurUserAndroidID;
    /**
     * Capitalised field, read and written only through getAndroidID and setAndroidID.
     */
    private String AndroidID;
    private int curTabIndex;
    /**
     * Paired with curTabIndex, but the two are set separately and each setter calls modify() on
     * its own.
     */
    private long curTabExpire;

    private int currNoviceStep;
    private int httpsPort;
    private boolean httpsEnable;
    private boolean enableMaster;
    private boolean enableShare;
    private boolean enableSendBugFile;
    /**
     * File-type lists held as single strings, like apkTypes and zipTypes; this class does not
     * parse them.
     */
    private String documentTypes;
    private String apkTypes;
    private String zipTypes;

    private int defaultLang;

    /**
     * Nested object; modify() on this record runs only when setUserMaster replaces the reference.
     */
    private UserMaster userMaster;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
        modify();
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
        modify();
    }

    public String getIs_admin() {
        return is_admin;
    }

    public void setIs_admin(String is_admin) {
        this.is_admin = is_admin;
        modify();
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
        modify();
    }

    public String getWritable() {
        return writable;
    }

    public void setWritable(String writable) {
        this.writable = writable;
        modify();
    }

    public long getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(long lastLogin) {
        this.lastLogin = lastLogin;
        modify();
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
        modify();
    }

    public boolean getEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
        modify();
    }

    public int getWsPort() {
        return wsPort;
    }

    public void setWsPort(int wsPort) {
        this.wsPort = wsPort;
        modify();
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
        modify();
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
        modify();
    }

    public boolean getNeedlogin() {
        return needlogin;
    }

    public void setNeedlogin(boolean needlogin) {
        this.needlogin = needlogin;
        modify();
    }

    public int getDefaultTab() {
        return defaultTab;
    }

    public void setDefaultTab(int defaultTab) {
        this.defaultTab = defaultTab;
        modify();
    }

    public String getAndroidID() {
        return AndroidID;
    }

    /**
     * The parameter is lower camel case while the field is AndroidID, so the assignment needs no
     * this.
     */
    public void setAndroidID(String androidID) {
        AndroidID = androidID;
        modify();
    }

    public int getCurTabIndex() {
        return curTabIndex;
    }

    public void setCurTabIndex(int curTabIndex) {
        this.curTabIndex = curTabIndex;
        modify();
    }

    public long getCurTabExpire() {
        return curTabExpire;
    }

    public void setCurTabExpire(long curTabExpire) {
        this.curTabExpire = curTabExpire;
        modify();
    }

    public int getCurrNoviceStep() {
        return currNoviceStep;
    }

    public void setCurrNoviceStep(int currNoviceStep) {
        this.currNoviceStep = currNoviceStep;
        modify();
    }

    public int getHttpsPort() {
        return httpsPort;
    }

    public void setHttpsPort(int httpsPort) {
        this.httpsPort = httpsPort;
        modify();
    }

    public boolean getHttpsEnable() {
        return httpsEnable;
    }

    public void setHttpsEnable(boolean httpsEnable) {
        this.httpsEnable = httpsEnable;
        modify();
    }

    public boolean getEnableMaster() {
        return enableMaster;
    }

    public void setEnableMaster(boolean enableMaster) {
        this.enableMaster = enableMaster;
        modify();
    }

    public UserMaster getUserMaster() {
        return userMaster;
    }

    public void setUserMaster(UserMaster userMaster) {
        this.userMaster = userMaster;
        modify();
    }

    public String getShareCurUserAndroidID() {
        return shareCurUserAndroidID;
    }

    public void setShareCurUserAndroidID(String shareCurUserAndroidID) {
        this.shareCurUserAndroidID = shareCurUserAndroidID;
        modify();
    }

    public boolean getEnableSendBugFile() {
        return enableSendBugFile;
    }

    public void setEnableSendBugFile(boolean enableSendBugFile) {
        this.enableSendBugFile = enableSendBugFile;
        modify();
    }

    public String getDocumentTypes() {
        return documentTypes;
    }

    public void setDocumentTypes(String documentTypes) {
        this.documentTypes = documentTypes;
        modify();
    }

    public String getApkTypes() {
        return apkTypes;
    }

    public void setApkTypes(String apkTypes) {
        this.apkTypes = apkTypes;
        modify();
    }

    public String getZipTypes() {
        return zipTypes;
    }

    public void setZipTypes(String zipTypes) {
        this.zipTypes = zipTypes;
        modify();
    }

    public boolean getEnableShare() {
        return enableShare;
    }

    public void setEnableShare(boolean enableShare) {
        this.enableShare = enableShare;
        modify();
    }

    /**
     * Looks up by the id column through the collection; this class has no DMap accessor.
     */
    public static DPlayUser data(long id){
        return Memory.data.getCollection(DPlayUser.class).get(id, "id", DPlayUser.class);
    }

    public int getDefaultLang() {
        return defaultLang;
    }

    public void setDefaultLang(int defaultLang) {
        this.defaultLang = defaultLang;
        modify();
    }
}
