/*
 * Stores three SortOrderConfig objects, one each for files, music and documents, as a DSuper
 * record. Each setter replaces a whole config and calls modify(), while data(id) fetches the
 * record with that id from the DSortConfig collection of Memory.data.
 */
package com.ixrivex.space.data.table.data;

import com.ixrivex.space.data.memory.Memory;
import com.ixrivex.space.data.table.DSuper;

/**
 * 多媒体排序和显示配置
 */

public class DSortConfig extends DSuper {

    private SortOrderConfig fileSortConfig;  // 文件类型文件排序配置
    private SortOrderConfig musicSortConfig;  // 音乐类型文件排序配置
    private SortOrderConfig documentSortConfig; // 文档类型文件排序配置


    /**
     * Changing fields inside a returned SortOrderConfig does not call modify(); only the setters
     * here do.
     */
    public SortOrderConfig getDocumentSortConfig() {
        return documentSortConfig;
    }
    public void setDocumentSortConfig(SortOrderConfig documentSortConfig) {
        this.documentSortConfig = documentSortConfig;
        modify();
    }

    public SortOrderConfig getFileSortConfig() {
        return fileSortConfig;
    }
    public void setFileSortConfig(SortOrderConfig fileSortConfig) {
        this.fileSortConfig = fileSortConfig;
        modify();
    }

    public SortOrderConfig getMusicSortConfig() {
        return musicSortConfig;
    }
    public void setMusicSortConfig(SortOrderConfig musicSortConfig) {
        this.musicSortConfig = musicSortConfig;
        modify();
    }


    public static DSortConfig data(long id){
        return Memory.data.getCollection(DSortConfig.class).get(id, "id", DSortConfig.class);
    }
}
