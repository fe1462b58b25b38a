/*
 * Base class for table records: it maps a subclass's fields to and from SQLite rows by reflection,
 * turns a record into JSON, and tracks an in-memory status of new, modified or deleted. The
 * transient _info fields carry cache bookkeeping. Their underscore prefix keeps them out of
 * database writes, and being transient keeps them out of JSON. Field lists come from getAllFields,
 * so only the concrete class's own fields and DSuper's fields take part.
 */
package com.ixrivex.space.data.table;

import android.content.ContentValues;
import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DSuper {
    @JsonIgnore
    public transient int _infoLifeCycle = 24 * 60 * 60 * 100;
    @JsonIgnore
    public transient long _infoLastVisit = 0;
    @JsonIgnore
    public transient int _infoWriteDbCycle = 5;
    @JsonIgnore
    public transient long _infoLastWriteDb = 0;

    /**
     * 0: 新建，如果从数据库加载是该状态
     * 1: 已修改
     * 2: 已删除
     */
    @JsonIgnore
    public transient int _infoStatus = 0;

    protected Long id;

    @JsonIgnore
    public String getCollectionName() {
        return getCollectionName(getClass());
    }

    public Long getId() {
        return id;
    }

    /**
     * Setters call modify, but cursor2DSuper sets fields directly, so a freshly loaded record
     * stays at status 0.
     */
    public void setId(Long id) {
        this.id = id;
        modify();
    }

    @JsonIgnore
    public void delete(){
        _infoStatus = 2;
    }

    @JsonIgnore
    public boolean isDeleted(){
        return _infoStatus == 2;
    }

    @JsonIgnore
    protected void modify(){
        // A deleted record stays deleted here, whereas superModify below sets status 1 even then,
        // which undoes a delete.
        if(!isDeleted())
            _infoStatus = 1;
    }

    @JsonIgnore
    public void superModify(){
        _infoStatus = 1;
    }

    @JsonIgnore
    public boolean isModified(){
        return _infoStatus == 1;
    }

    @JsonIgnore
    public void reset(){
        _infoStatus = 0;
    }

    /**
     * Joins the toString values with commas, so {3, "a"} gives "3,a". An empty array gives an
     * empty string, and a null element throws.
     */
    public static String makeId(Object[] fields) {
        String strId = "";
        for (Object field : fields) {
            if("".equals(strId)){
                strId = field.toString();
            } else {
                strId += "," + field.toString();
            }
        }
        return strId;
    }

    public static <T> String getCollectionName(Class<T> cla){
        // Drops the first character of the simple name, so DUploadFile gives UploadFile.
        return cla.getSimpleName().substring(1);
    }

    public static void cursor2DSuper(Cursor c, DSuper dSuper) {
        // Columns match fields by exact name, and columns with no field or fields with no column
        // are left alone.
        List<Field> fields = getAllFields(dSuper.getClass());
        Map<String, Field> titleFieldMap = new HashMap<>();
        for (Field field : fields) {
            titleFieldMap.put(field.getName(), field);
        }

        String[] cols = c.getColumnNames();
        for (String col : cols) {
            Field field = titleFieldMap.get(col);
            if (field != null) {
                field.setAccessible(true);
                int index = c.getColumnIndex(col);
                try {
                    if(field.getType() == Integer.TYPE || field.getType() == Integer.class){
                        field.set(dSuper, c.getInt(index));
                    } else if(field.getType() == Long.TYPE || field.getType() == Long.class) {
                        field.set(dSuper, c.getLong(index));
                    } else if (field.getType() == String.class){
                        field.set(dSuper, c.getString(index));
                    } else if(field.getType() == Boolean.TYPE || field.getType() == Boolean.class) {
                        // Booleans are stored as 1 or 0 and read back as true only for 1.
                        field.set(dSuper, c.getLong(index) == 1);
                    } else {
                        // Any other field type is parsed from JSON text with Jackson, the reverse
                        // of toContentVals; the empty string it stores for null reads back as null.
                        String json = c.getString(index);
                        ObjectMapper om = new ObjectMapper();
                        Object val = null;
                        try {
                            if (json != null && !json.isEmpty()) val = om.readValue(json, field.getType());
                        } catch (JsonProcessingException e) {
                            throw new RuntimeException(e);
                        }
                        field.set(dSuper, val);
                    }
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    // 只取最底层类和DSuper本身的字段，中间的父类跳过
    public static List<Field> getAllFields(Class<?> clazz) {
        // For C extends B extends DSuper, this returns C's and DSuper's declared fields, including
        // id and the _info fields, and skips B. mark counts levels, so the first level is always
        // taken.
        List<Field> fields = new ArrayList<Field>();
        int mark = 0;
        while (clazz != null && clazz != Object.class) {
            if(mark == 0 || clazz == DSuper.class){
                Field[] declaredFields = clazz.getDeclaredFields();
                fields.addAll(Arrays.asList(declaredFields));
            }
            clazz = clazz.getSuperclass();
            mark++;
        }
        return fields;
    }

    public static JSONObject toJson(DSuper dobj){
        // Gson leaves out transient fields, so the _info bookkeeping never appears. The string is
        // then reparsed as an org.json object.
        String jsonStr = (new Gson()).toJson(dobj);
        JSONObject json = null;
        try {
            json = new JSONObject(jsonStr);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return json;
    }

    public JSONObject toJson(){ return DSuper.toJson(this); }

    /**
     * @param hasId greater than 0 leaves out the field named "ID"
     */
    public static ContentValues toContentVals(DSuper dSuper, int hasId) {
        ContentValues cv = new ContentValues();
        List<Field> fields = getAllFields(dSuper.getClass());
        for (Field field : fields) {
            field.setAccessible(true);
            try {
                String fName = field.getName();
                if(
                        !fName.startsWith("_")
                        && !(fName.equals("ID") && hasId > 0)
                ){
                    Object val = field.get(dSuper);
                    // Null becomes an empty string, and integers, longs and strings are written as
                    // text, so 42 is stored as "42".
                    if(val == null){
                        cv.put("`" + fName + "`", "");
                    } else if(val instanceof Integer || val instanceof Long || val instanceof String){
                        cv.put("`" + fName + "`", String.valueOf(val));
                    } else if(val instanceof Boolean){
                        cv.put("`" + fName + "`", (Boolean)val ? 1 : 0);
                    } else {
                        // Other types go out as Jackson JSON with null properties omitted, so a
                        // list of 1 and 2 becomes [1,2].
                        ObjectMapper om = new ObjectMapper();
                        om.setSerializationInclusion(JsonInclude.Include.NON_NULL);
                        om.setPropertyNamingStrategy(null);
                        String json = null;
                        try {
                            json = om.writeValueAsString(val);
                        } catch (JsonProcessingException e) {
                            throw new RuntimeException(e);
                        }
                        cv.put("`" + fName + "`", json);
                    }
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return cv;
    }

    public ContentValues toContentVals(int hasId) {
        return DSuper.toContentVals(this, hasId);
    }
}
