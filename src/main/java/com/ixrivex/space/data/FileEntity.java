package com.ixrivex.space.data;

import com.ixrivex.space.data.table.DSuper;

import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * A file of the shared storage: a media-store row (FileModel.Cursor2FileEntity) or a directory
 * entry (FileUtil.file2fileEntity). Fields follow the File table; FileName and Title keep the
 * table's column names. Setters do not call modify(): subclasses that store a field add that.
 * No static fields: FileModel.copyToChild sets every declared field by reflection.
 */
@Getter
@Setter
public class FileEntity extends DSuper {
    protected String absoultePath;
    private String parenetPath;
    private String path;
    private String rootPath;
    private List<FileEntity> children;
    // 0 when the entry is valid; /path sends the entity as the whole answer
    private int code;
    private int fileCount;
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private boolean isFolder;
    private String mineType;
    private String FileName;
    private String Title;
    private long size;
    // seconds since the epoch
    protected long updateTime;
    private String fileType;
    private String extension;
    protected String galleryName;
    private long duration;
    protected int width;
    protected int height;

    public boolean getIsFolder() {
        return isFolder;
    }

    public void setIsFolder(boolean isFolder) {
        this.isFolder = isFolder;
    }
}
