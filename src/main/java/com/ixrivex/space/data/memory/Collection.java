/*
 * Caches the records of one table in memory and loads them from SQLite on demand. get fetches a
 * single record by one column. getMap builds or reuses a tree of nested DMap levels, one level per
 * condition value, and files the loaded rows under the values of the chosen fields. A map's
 * _infoLastVisit acts as its loaded flag: once it is stamped nonzero, later calls for the same
 * path skip the query. Queries run on the database from RM.M().getDb(), and the db field only
 * decides whether loading is attempted at all.
 */
package com.ixrivex.space.data.memory;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.ixrivex.space.data.RM;
import com.ixrivex.space.data.table.DMap;
import com.ixrivex.space.data.table.DSuper;
import com.ixrivex.space.data.table.data.DUploadFile;
import com.ixrivex.space.util.DateTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Collection extends DMap {
    private static final long serialVersionUID = 1L;
    /**
     * When null, both lookups serve only what is already cached and never query.
     */
    protected SQLiteDatabase db;
    /**
     * The table name is placed directly into the SQL text, while condition values are passed as
     * bound arguments.
     */
    protected String collectionName;

    //////////////////////// public methods ////////////////////////
    public Collection(SQLiteDatabase db, String collectionName) {
        this.db = db;
        this.collectionName = collectionName;
    }

    /**
     * A cache hit goes through getRaw, so a deleted record is seen and turned into null rather
     * than reloaded from the database. Only a key with no entry at all triggers a query.
     */
    public <T> T get(Object key, String fieldName, Class<T> cla) {
        // HashMap中有数据的情况
        DSuper ds = getRaw(key);
        if (ds == null && db != null) {
            // 去读取数据库
            Cursor c = RM.M().getDb().rawQuery("SELECT * FROM " + collectionName +
                            " WHERE `" + fieldName + "` = ?", new String[]{String.valueOf(key)});
            try {
                if (c.moveToFirst()) {
                    // 存在这条数据
                    try {
                        // cla needs an accessible no-argument constructor, and reflection failures
                        // surface as RuntimeException.
                        ds = (DSuper) cla.newInstance();
                    } catch (IllegalAccessException | InstantiationException e) {
                        throw new RuntimeException(e);
                    }
                    DSuper.cursor2DSuper(c, ds);
                }
                // A missing row caches nothing, so the next call for the same key queries again.
                if (ds != null) {
                    ds._infoLastVisit = DateTime.time();
                    this.put(key, ds);
                }
            } finally {
                c.close();
            }
        } else {
            // Reached on a hit or when db is null. A null db with no cached entry returns null
            // without querying.
            if (ds == null || ds.isDeleted())
                return null;
            ds._infoLastVisit = DateTime.time();
        }
        // 返回结果
        return (T) ds;
    }

    public DMap getMap(HashMap<String, Object> cond, Class<?> cla, String fieldName) {
        return getMap(cond, cla, new String[]{fieldName});
    }

    public DMap getMap(HashMap<String, Object> cond, Class<?> cla, String[] fieldName) {
        DMap lastMap;
        StringBuilder condStr;
        List<String> condArgs = new ArrayList<String>();
        boolean lastMapNeeds;

        // Walks or creates one nested level per condition value and queries when the reload flag
        // says so. It then files each row under its fieldName getter values below the reached
        // level and stamps that level as loaded.
        if (cond != null && !cond.isEmpty()) {
            condStr = new StringBuilder();
            lastMap = null;
            lastMapNeeds = true;
            boolean firstLevel = true;
            // Levels are keyed by value only and nest in the HashMap's iteration order, and each
            // entry also adds one bound clause. For {a=1, b=2} in that order, the path is this→1→2
            // and the SQL ends WHERE `a` = ? AND `b` = ? with args "1", "2".
            for (Map.Entry<String, Object> entry : cond.entrySet()) {
                String column = entry.getKey();
                Object val = entry.getValue();
                if (firstLevel) {
                    // 第一层循环，用当前的map
                    lastMap = getMap(val);
                    if (lastMap == null) {
                        // 新的条件，针对该条件初始化下一层的结构
                        lastMap = new DMap();
                        putMap(val, lastMap);
                    } else if (lastMap._infoLastVisit > 0) {
                        lastMapNeeds = false;
                    }
                    firstLevel = false;
                } else {
                    // 非第一层循环，取下一级的map
                    DMap nextMap = lastMap.getMap(val);
                    // A newly created level sets the reload flag and a level already stamped
                    // clears it. An existing unstamped level leaves the flag as it was, so the
                    // last such event along the path decides.
                    if (nextMap == null) {
                        // 新的条件，针对该条件初始化下一层的结构
                        nextMap = new DMap();
                        lastMap.putMap(val, nextMap);
                        lastMapNeeds = true;
                    } else if (nextMap._infoLastVisit > 0) {
                        lastMapNeeds = false;
                    }
                    lastMap = nextMap;
                }
                if (condStr.length() > 0) {
                    condStr.append(" AND ");
                }
                condStr.append("`" + column + "` = ?");
                condArgs.add(String.valueOf(val));
            }
        } else if (_infoLastVisit > 0) {
            lastMap = this;
            condStr = null;
            lastMapNeeds = false;
        } else {
            // An empty builder yields SELECT * FROM name with no WHERE, which loads the whole
            // table.
            condStr = new StringBuilder();
            lastMap = this;
            lastMapNeeds = true;
        }

        // Debug logging only; it does not change the result.
        if(cla == DUploadFile.class){
            Log.d("getMap", "cla="+ cla.getSimpleName());
        }

        if (lastMapNeeds && db != null) {
            // All rows are materialised first so the cursor is closed before the reflective
            // indexing below.
            List<Object> ld = new ArrayList<Object>();
            // 需要去数据库中读取数据
            Cursor c = RM.M().getDb().rawQuery(
                    "SELECT * FROM " +
                            collectionName +
                            (condStr.length() > 0 ? " WHERE " : " ") +
                            condStr.toString(),
                    condArgs.toArray(new String[0]));
            try {
                if (c.moveToFirst()) {
                    do {
                        DSuper data;
                        try {
                            data = (DSuper) cla.newInstance();
                        } catch (IllegalAccessException | InstantiationException e) {
                            throw new RuntimeException(e);
                        }
                        DSuper.cursor2DSuper(c, data);
                        ld.add(data);
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }

            try {
                for (Object d : ld) {
                    // The level takes the lifecycle of each row in turn, so the last row's value
                    // remains.
                    lastMap._infoLifeCycle = ((DSuper) d)._infoLifeCycle;
                    if (fieldName.length == 1) {
                        // A single field files the row directly under its getter value. For
                        // example, field "id" calls getId(), and 7 then maps to the record. An
                        // existing entry with that key is replaced by the fresh copy.
                        lastMap.put(cla.getMethod(getGetter(fieldName[0])).invoke(d), (DSuper) d);
                    } else {
                        DMap mapTmp = null;
                        int codeCount = 0;
                        // With fields {a, b, c} the row ends up at lastMap[a][b][c]: the first
                        // value picks or creates a child of lastMap, middle values descend, and
                        // the last value stores the record.
                        for (String field : fieldName) {
                            Object codeValue = null;
                            codeValue = cla.getMethod(getGetter(field)).invoke(d);

                            codeCount++;
                            if (codeCount == 1) {
                                mapTmp = lastMap.getMap(codeValue);
                                if (mapTmp == null) {
                                    mapTmp = new DMap();
                                    lastMap.putMap(codeValue, mapTmp);
                                }
                            } else if (codeCount < fieldName.length) {
                                // 中间
                                DMap childTmp = mapTmp.getMap(codeValue);
                                if (childTmp == null) {
                                    childTmp = new DMap();
                                    mapTmp.putMap(codeValue, childTmp);
                                }
                                mapTmp = childTmp;
                            } else {
                                mapTmp.put(codeValue, (DSuper) d);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure here, such as a missing getter or a null key rejected by the
                // concurrent map, stops indexing of the remaining rows. The partly filled level is
                // still stamped and returned.
                e.printStackTrace();
            }
        }
        // Stamped even when no rows came back, so an empty result is also cached as loaded.
        lastMap._infoLastVisit = DateTime.time();
        return lastMap;
    }

    /**
     * Without conditions, the work happens on this collection map itself.
     */
    public DMap getMap(Class<?> cla, String fieldName) {
        return getMap(null, cla, fieldName);
    }

    public DMap getMap(Class<?> cla, String[] fieldName) {
        return getMap(null, cla, fieldName);
    }

    /**
     * "code" becomes "getCode", and an empty name makes substring throw.
     */
    protected String getGetter(String destFieldName){
        return "get" + destFieldName.substring(0, 1).toUpperCase() + destFieldName.substring(1);
    }
}
