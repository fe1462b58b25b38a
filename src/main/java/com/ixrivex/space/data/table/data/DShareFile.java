/*
 * Shared file record built on FileEntity and kept in the in-memory collection keyed by id. It
 * holds a query path, creation and share-expiry times and a share address. Every setter calls
 * modify() except set_isThumb.
 */
package com.ixrivex.space.data.table.data;

import com.ixrivex.space.data.FileEntity;
import com.ixrivex.space.data.memory.Memory;
import com.ixrivex.space.data.table.DMap;

public class DShareFile extends FileEntity {
    private String queryAbsoultePath;
    private long createTime;
    private long shareExpireTime;
    private String shareAddress;
    /**
     * The only field whose setter does not call modify(), so setting it does not mark the record
     * as modified.
     */
    private boolean _isThumb;

    public String getQueryAbsoultePath() {
        return queryAbsoultePath;
    }

    public void setQueryAbsoultePath(String queryAbsoultePath) {
        this.queryAbsoultePath = queryAbsoultePath;
        modify();
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
        modify();
    }

    public long getShareExpireTime() {
        return shareExpireTime;
    }

    public void setShareExpireTime(long shareExpireTime) {
        this.shareExpireTime = shareExpireTime;
        modify();
    }

    public String getShareAddress() {
        return shareAddress;
    }

    public void setShareAddress(String shareAddress) {
        this.shareAddress = shareAddress;
        modify();
    }

    public boolean is_isThumb() {
        return _isThumb;
    }

    public void set_isThumb(boolean _isThumb) {
        this._isThumb = _isThumb;
    }

    public static DMap data(){
        return Memory.data.getCollection(DShareFile.class).getMap(DShareFile.class, "id");
    }

    /**
     * Casts the entry that the id-keyed map returns for this id.
     */
    public static DShareFile data(long id){
        return (DShareFile)data().get(id);
    }
}
