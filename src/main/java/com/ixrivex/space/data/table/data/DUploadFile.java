/*
 * Records an uploaded file and its upload time, kept in a store map keyed by path, with setters
 * that call modify().
 */
package com.ixrivex.space.data.table.data;

import com.ixrivex.space.data.FileEntity;
import com.ixrivex.space.data.memory.Memory;
import com.ixrivex.space.data.table.DMap;

/**
 * App上传的文件
 */

public class DUploadFile extends FileEntity {

    /**
     * Keyed by the absoultePath property, so data(path) finds the entry for that exact path string
     * and returns null when there is none.
     */
    public static DMap data(){ return Memory.data.getCollection(DUploadFile.class).getMap(DUploadFile.class, "absoultePath"); }
    public static DUploadFile data(String absoultePath){ return (DUploadFile)data().get(absoultePath); }

    private String absoultePath;
    @Override
    public String getAbsoultePath() {
        return absoultePath;
    }
    @Override
    public void setAbsoultePath(String absoultePath) {
        this.absoultePath = absoultePath;
        modify();
    }

    private long uploadTime;  // 文件被上传到存储空间的时间戳
    public long getUploadTime() {
        return uploadTime;
    }
    public void setUploadTime(long uploadTime) {
        this.uploadTime = uploadTime;
        modify();
    }

}
