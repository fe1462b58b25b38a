/*
 * Chat message record kept in the in-memory collection keyed by id. Each setter stores its value
 * and then calls modify(), and data(id) fetches one record by id.
 */
package com.ixrivex.space.data.table.data;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.ixrivex.space.data.memory.Memory;
import com.ixrivex.space.data.table.DMap;
import com.ixrivex.space.data.table.DSuper;

/**
 * Implements the list adapter's multi-item interface: getItemType returns itemType, which is kept
 * apart from the type field.
 */
public class DMessage extends DSuper implements MultiItemEntity{
    private String message;
    private int type;
    private String absoultePath;
    private long createTime;
    private int itemType;

    public static DMap data(){
        return Memory.data.getCollection(DMessage.class).getMap(DMessage.class, "id");
    }

    /**
     * Casts the entry that the id-keyed map returns for this id.
     */
    public static DMessage data(long id){
        return (DMessage)data().get(id);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
        modify();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
        modify();
    }

    public String getAbsoultePath() {
        return absoultePath;
    }

    public void setAbsoultePath(String absoultePath) {
        this.absoultePath = absoultePath;
        modify();
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
        modify();
    }

    /**
     * Calls modify() like the other setters, while the overriding getter only reads the field.
     */
    public void setItemType(int itemType){
        this.itemType = itemType;
        modify();
    }

    @Override
    public int getItemType() {
        return itemType;
    }
}
