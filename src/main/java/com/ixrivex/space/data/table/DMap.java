/*
 * Stores cached records and nested maps of records in one concurrent map, and soft-deletes records
 * by status rather than removing them. Reads, size, listing and JSON output skip deleted records,
 * while getRaw and the raw entries still hold them, and filterDeleted copies a whole tree without
 * them. toList, toJson and the paging methods only look at records on this level, not inside
 * nested maps.
 */
package com.ixrivex.space.data.table;

import com.ixrivex.space.util.SortUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

public class DMap extends ConcurrentHashMap {
    private static final long serialVersionUID = 1L;
    // 生命周期，默认是100天
    public int _infoLifeCycle = 86400 * 100;
    /**
     * Zero means never loaded. Collection treats a nonzero value as already loaded and skips its
     * query.
     */
    public Long _infoLastVisit = 0L;

    @Override
    public DSuper get(Object key) {
        DSuper result = (DSuper) super.get(key);
        if(result != null && result.isDeleted()){
            return null;
        }
        return result;
    }

    public DSuper getRaw(Object key) {
        return (DSuper) super.get(key);
    }

    public DMap getMap(Object key) {
        return (DMap) super.get(key);
    }

    public static DMap filterDeleted(DMap dm){
        DMap resultDm = new DMap();
        // Values that are neither maps nor records are dropped from the copy.
        for (Object entryObj : dm.entrySet()) {
            Map.Entry entry = (Map.Entry) entryObj;
            Object key = entry.getKey();
            Object val = entry.getValue();
            if(val == null)continue;
            if(val instanceof DMap){
                // 继续向下挖
                resultDm.put(key, filterDeleted(dm.getMap(key)));
            } else if(val instanceof DSuper){
                if(!((DSuper) val).isDeleted()){
                    resultDm.put(key, val);
                }
                // 已经被删除的，不要了
            }
        }
        return resultDm;
    }

    public DSuper put(Object key, DSuper value) {
        // A null record is ignored and null is returned, since the concurrent map rejects null
        // values. Otherwise the stored value itself is returned, not the previous one.
        if(value == null)return null;
        super.put(key, value);
        return value;
    }

    public DMap putMap(Object key, DMap value) {
        super.put(key, value);
        return value;
    }

    public <T extends DSuper> List<T> toList(String orderBy){
        List<T> result = new ArrayList<T>();
        for (Object entryObj : this.entrySet()) {
            Map.Entry entry = (Map.Entry<Object, Object>)entryObj;
            Object val = entry.getValue();
            if(val == null)
                continue;
            if(val instanceof DSuper){
                if(((DSuper) val).isDeleted())
                    continue;
                result.add((T) val);
            }
        }
        // Without orderBy the order is the map's iteration order.
        if(orderBy != null && !orderBy.isEmpty()) {
            SortUtil.sort(result, orderBy);
        }
        return result;
    }

    public JSONArray toJson(String orderBy){
        JSONArray ja = new JSONArray();
        List<DSuper> list = toList(orderBy);
        for (int z = 0; z < list.size(); z++) {
            if(list.get(z).isDeleted()){
                continue;
            }
            ja.put(list.get(z).toJson());
        }
        return ja;
    }

    public <T extends DSuper> List<T> toListPage(int page, int pageRecords, String orderBy){
        // Pages start at 1, so page 3 with 10 per page covers indexes 20 to 29. A page past the
        // end gives an empty list, and page 0 or below makes from negative so list.get throws.
        int from = (page - 1) * pageRecords;
        int to = from + pageRecords;
        List<T> result = new ArrayList<T>();
        List<T> list = toList(orderBy);
        while (from < to && from < list.size()) {
            result.add(list.get(from++));
        }
        return result;
    }

    public JSONArray getPage(int page, int pageRecords, String orderBy) {
        JSONArray ja = new JSONArray();
        List<DSuper> list = toListPage(page, pageRecords, orderBy);
        for (int z = 0; z < list.size(); z++) {
            ja.put(list.get(z).toJson());
        }
        return ja;
    }

    /**
     * Marks only the records on this level; nested maps are untouched.
     */
    public void setAllDeleted() {
        for (Object entryObj : this.entrySet()) {
            Map.Entry entry = (Map.Entry<Object, Object>)entryObj;
            Object val = entry.getValue();
            if (val == null)
                continue;
            if (val instanceof DSuper) {
                ((DSuper) val).delete();
            }
        }
    }

    @Override
    public int size() {
        int size = 0;
        for (Object entryObj : this.entrySet()) {
            Map.Entry entry = (Map.Entry<Object, Object>)entryObj;
            Object val = entry.getValue();
            if (val == null)
                continue;
            if (val instanceof DSuper) {
                if(!((DSuper) val).isDeleted()) {
                    size++;
                }
            }
        }
        return size;
    }
}
