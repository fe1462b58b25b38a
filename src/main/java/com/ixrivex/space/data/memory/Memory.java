/*
 * Holds two process-wide registries, tmp and data, each mapping a key of its class name plus a
 * table name to one lazily created Collection. A Collection keeps the db set when it was created,
 * so one created before setDb holds a null db and never loads from the database.
 */
package com.ixrivex.space.data.memory;

import android.database.sqlite.SQLiteDatabase;

import com.ixrivex.space.data.table.DSuper;

import java.util.concurrent.ConcurrentHashMap;

public class Memory extends ConcurrentHashMap<String, Collection> {
    private static final long serialVersionUID = 1L;
    public static Memory tmp = new Memory();
    public static Memory data = new Memory();

    //////////////////////////////////////// protected properties ////////////////////////////////////////
    protected SQLiteDatabase db = null;

    //////////////////////////////////////// constructor ////////////////////////////////////////
    private Memory() {
    }

    //////////////////////////////////////// public methods ////////////////////////////////////////
    public void setDb(SQLiteDatabase db) {
        this.db = db;
    }

    private Collection getCollection(String collectionName) {
        String mapName = this.getClass().getName() + "." + collectionName;
        Collection co = this.get(mapName);
        if (co == null) {
            co = new Collection(db, collectionName);
            this.put(mapName, co);
        }
        return co;
    }

    public <T> Collection getCollection(Class<T> clazz) {
        // The table name is the class's simple name without its first character.
        return getCollection(DSuper.getCollectionName(clazz));
    }
}
