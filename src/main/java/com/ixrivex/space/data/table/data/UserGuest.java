/*
 * Plain holder for what a guest may do: download, upload, create folders and delete files, plus a
 * shareFolder string. Unlike the store records, its setters only assign and do not call modify().
 */
package com.ixrivex.space.data.table.data;

public class UserGuest {

    /**
     * All permissions default to false, so a new instance grants nothing until each flag is set.
     */
    private boolean enableDownload;
    private boolean enableUpload;
    private boolean enableCreateFolder;
    private boolean enableDeleteFile;
    /**
     * Null until set.
     */
    private String shareFolder;

    public boolean getEnableDownload() {
        return enableDownload;
    }
    public void setEnableDownload(boolean enableDownload) {
        this.enableDownload = enableDownload;
    }

    public boolean getEnableUpload() {
        return enableUpload;
    }
    public void setEnableUpload(boolean enableUpload) {
        this.enableUpload = enableUpload;
    }

    public boolean getEnableCreateFolder() {
        return enableCreateFolder;
    }
    public void setEnableCreateFolder(boolean enableCreateFolder) {
        this.enableCreateFolder = enableCreateFolder;
    }

    public boolean getEnableDeleteFile() {
        return enableDeleteFile;
    }
    public void setEnableDeleteFile(boolean enableDeleteFile) {
        this.enableDeleteFile = enableDeleteFile;
    }

    public String getShareFolder() {
        return shareFolder;
    }
    public void setShareFolder(String shareFolder) {
        this.shareFolder = shareFolder;
    }
}
