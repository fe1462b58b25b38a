/*
 * A TimerTask that, on each run, walks an in-memory store of named collections and their nested
 * maps. It removes entries whose last visit plus life cycle has passed, deletes records marked
 * deleted from the SQLite table, and writes modified records on their write cycle, or on every
 * pass while serverStop is set. The table name comes from the outer key and is held in a field
 * that runMap and saveToDb both read, so they depend on memory2db setting it first. With a null
 * db, modified records are reset and expired but never saved.
 */
package com.ixrivex.space.timer;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.ixrivex.space.data.RM;
import com.ixrivex.space.data.memory.Collection;
import com.ixrivex.space.data.table.DMap;
import com.ixrivex.space.data.table.DSuper;
import com.ixrivex.space.data.table.data.DAtomicID;
import com.ixrivex.space.data.table.data.DPlayUser;
import com.ixrivex.space.data.table.data.DUploadFile;
import com.ixrivex.space.data.table.data.DVideo;
import com.ixrivex.space.util.DateTime;

import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class MemoryToDatabase extends TimerTask {
    /**
     * The table name for the outer entry now being processed. memory2db sets it for each entry,
     * and the nested calls read it.
     */
    protected String collectionName;
    protected SQLiteDatabase db;
    protected ConcurrentHashMap<String, Collection> memory;

    /**
     * While true, every pass writes each modified, unexpired record, whatever its write cycle.
     */
    protected boolean serverStop = false;

    public MemoryToDatabase(SQLiteDatabase db, ConcurrentHashMap<String, Collection> memory) {
        this.db = db;
        this.memory = memory;
    }

    @Override
    public void run() {
        memory2db();
    }

    @SuppressWarnings("unchecked")
    public void memory2db() {
        Object key2;
        Collection value1;
        Object value2;
        // ConcurrentHashMap iteration is weakly consistent, so removing the current key inside
        // this loop does not throw ConcurrentModificationException.
        for (Map.Entry<String, Collection> entry : memory.entrySet()) {
            String key1 = entry.getKey();
            value1 = entry.getValue();
            if (value1 == null) {
                memory.remove(key1);
                continue;
            }

            // Set before walking this collection, because the deletes, inserts and updates beneath
            // it all use this name.
            collectionName = getCollectionName(key1);

            // runMap handles each entry, recursing into nested maps and removing deleted, expired
            // or unrecognised entries from value1.
            for (Map.Entry _entry : (Set<Map.Entry>) value1.entrySet()) {
                key2 = _entry.getKey();
                value2 = _entry.getValue();
                if (value2 == null) {
                    value1.remove(key2);
                }
                runMap(key2, value2, value1);
            }

            if (value1.isEmpty()) {
                // An emptied collection is dropped only if it has a visit time. For example, a
                // last visit of 1000 and a life cycle of 600 remove it once time reaches 1600; a
                // last visit of 0 keeps it.
                if (value1._infoLastVisit > 0 &&
                        DateTime.time() >= value1._infoLifeCycle + value1._infoLastVisit) {
                    memory.remove(key1);
                }
            }
        }
    }

    /**
     * @param parentKey   父级Map的key值
     * @param valueObject Map entry Value，可能是DSuper或者子级Map
     * @param parentMap   父级Map
     */
    @SuppressWarnings("unchecked")
    protected void runMap(Object parentKey, Object valueObject, DMap parentMap) {
        // The time is read once, so every check in this call compares against the same instant.
        long time = DateTime.time();
        if (valueObject instanceof DMap) {
            DMap childMap = (DMap) valueObject;

            // A parent that has a visit time pushes it and its life cycle down, so children expire
            // together with the parent. A parent with 0 leaves the child's own values untouched.
            if (parentMap._infoLastVisit > 0) {
                childMap._infoLastVisit = parentMap._infoLastVisit;
                childMap._infoLifeCycle = parentMap._infoLifeCycle;
            }

            Object _key2;
            Object _value2;
            for (Map.Entry _entry : (Set<Map.Entry>) childMap.entrySet()) {
                _key2 = _entry.getKey();
                _value2 = _entry.getValue();
                if (_value2 == null) {
                    childMap.remove(_key2);
                }
                runMap(_key2, _value2, childMap);
            }

            // An emptied child map follows the same expiry rule and is removed from its parent
            // under parentKey.
            if (childMap.isEmpty()) {
                if (childMap._infoLastVisit > 0 &&
                        time >= childMap._infoLifeCycle + childMap._infoLastVisit) {
                    parentMap.remove(parentKey);
                }
            }
        } else if (valueObject instanceof DSuper) {
            DSuper ds = (DSuper) valueObject;
            // Records of a store without database (Memory.tmp) keep their own visit time and life
            // cycle, so each expires on its own.
            if (parentMap._infoLastVisit > 0 && db != null) {
                ds._infoLastVisit = parentMap._infoLastVisit;
                ds._infoLifeCycle = parentMap._infoLifeCycle;
            }

            boolean isFinalDelete = false;
            // A record with no visit time (0) never expires here. For example, a visit of 1000
            // with a life cycle of 600 becomes final at time 1600.
            if (ds._infoLastVisit > 0) {
                if (time >= ds._infoLifeCycle + ds._infoLastVisit) {
                    isFinalDelete = true;//最后一次删除
                }
            }
            // For example, a last write at 5000 with a write cycle of 300 makes the record due at
            // 5300.
            boolean isWriteDbCycle = time >= ds._infoLastWriteDb + ds._infoWriteDbCycle;//写入数据库周期
            // The branch order gives deletion priority over expiry, and expiry priority over the
            // periodic write. An expired, modified record is saved once before it leaves memory.
            if (ds.isDeleted()) {
                //对象被标记删除
                RM.M().getDb().delete(collectionName, "`id` = ?", new String[]{ds.getId() + ""});
                parentMap.remove(parentKey);//删除内存对象
            } else if (isFinalDelete) {//内存对象超过周期删除了
                if (ds.isModified()) {
                    if (this.db != null) {
                        saveToDb(ds);//写入数据库
                    }
                    // The reset also runs without a database, so pending changes are discarded
                    // rather than kept.
                    ds.reset();//清空修改痕迹
                }
                parentMap.remove(parentKey);//删除内存对象
            } else if (isWriteDbCycle || serverStop) {
                if (ds.isModified()) {
                    if (this.db != null) {
                        saveToDb(ds);//写入数据库
                    }

                    ds.reset();//清空修改痕迹
                }
                // The write time advances even when nothing was modified, so the next check comes
                // a full write cycle later.
                ds._infoLastWriteDb = time;
            }
        } else {
            // Any value that is neither a DMap nor a DSuper, including null, is removed.
            parentMap.remove(parentKey);
        }
    }

    private void saveToDb(DSuper ds) {
        if (db == null) {
            return;
        }

        // The row count of the whole table only feeds the debug log line below.
        Cursor srcCursor= RM.M().getDb().rawQuery("SELECT * FROM " + collectionName, null);
        int srcTotalCount = srcCursor.getCount();
        srcCursor.close();

        Log.d("saveToDb", "className=" + collectionName + ", srcTotalCount=" + srcTotalCount);

        if (ds instanceof DPlayUser) {
            Log.d("saveToDb", "ID=" + ds.getId());
        }
        if (ds instanceof DAtomicID) {
            Log.d("saveToDb", "ID=" + ds.getId());
        }
        if (ds instanceof DVideo) {
            Log.d("saveToDb", "ID=" + ds.getId());
        }
        if (ds instanceof DUploadFile) {
            Log.d("saveToDb", "ID=" + ds.getId());
        }

        // The number of rows with this id decides the write: 0 inserts, 1 updates, and any other
        // count writes nothing. toContentVals receives the same count.
        Cursor cursor = RM.M().getDb().rawQuery("SELECT `id` FROM " + collectionName + " WHERE `id` = ?", new String[]{ds.getId() + ""});
        int count = cursor.getCount();
        cursor.close();

        ContentValues contentValues;
        contentValues = ds.toContentVals(count);
        if (count == 0) {
            long insertRow = RM.M().getDb().insert(collectionName, null, contentValues);
            Log.d("MemoryToDatabase insert", collectionName + ", `id` = " + ds.getId() + ", insertID=" + insertRow);
        } else if (count == 1) {
            long affRows = RM.M().getDb().update(collectionName, contentValues, "`id` = ?", new String[]{ds.getId() + ""});
            Log.d("MemoryToDatabase update", collectionName + ", `id` = " + ds.getId() + ", affRows=" + affRows);
        }
    }

    /**
     * 获取集合名称
     */
    protected String getCollectionName(String key1) {
        //取以点分隔的最后一段
        String[] arr = key1.split("\\.");
        // A key with no dot returns itself. For example, "x.y.users" yields "users".
        return arr[arr.length - 1];
    }

    public void setServerStop(boolean serverStop) {
        this.serverStop = serverStop;
    }
}
