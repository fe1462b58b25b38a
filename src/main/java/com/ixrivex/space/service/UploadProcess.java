/*
 * A plain holder for one upload's progress: the file name, the expected content length and the
 * bytes received so far. The shared static uploadProcess field starts as null.
 */
package com.ixrivex.space.service;

public class UploadProcess {
    public static UploadProcess uploadProcess;
    private String fname;
    private long contentLong;
    private long receivced;
    
    
    public String getFname() {
        return fname;
    }
    public void setFname(String fname) {
        this.fname = fname;
    }
    public long getReceivced() {
        return receivced;
    }
    public void setReceivced(long receivced) {
        this.receivced = receivced;
    }
    public long getContentLong() {
        return contentLong;
    }
    public void setContentLong(long contentLong) {
        this.contentLong = contentLong;
    }
    
}
