/*
 * Shared base for HTTP handlers: it reads typed values out of a request's GET and POST parameter
 * maps and builds the reply objects (maps or JSONObjects carrying status and errorcode, or a code
 * field) that subclasses pass to the response writer. A missing key or a value of an unexpected
 * type gives a fallback of 0, false, null or an empty list. Only Integer, Long and Boolean values
 * are converted to numbers. Each reply builder creates a fresh object per call, so no state is
 * shared between requests.
 */
package com.ixrivex.space.controller;

import com.ixrivex.space.data.table.DSuper;
import com.ixrivex.space.httpserver.HttpRequest;
import com.ixrivex.space.interfaces.InterfaceAppHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class BaseAppHandler<T extends DSuper> implements InterfaceAppHandler {

    /**
     * Integer is returned as is, Long is narrowed with intValue (so values beyond int range wrap),
     * and Boolean maps to 1 or 0; text such as "5" is not parsed and gives 0.
     */
    public int getGetInt(HttpRequest hrequest, String key){
        int result = 0;
        if (hrequest.getParams.containsKey(key)){
            Object num = hrequest.getParams.get(key);
            if (num instanceof Integer){
                result = (int) num;
            }else if (num instanceof Long){
                result = ((Long)num).intValue();
            }else if (num instanceof Boolean){
                if (((boolean) num) == true){result = 1;}else{result = 0;}
            }
        }
        return result;
    }
    /**
     * Same conversions as getGetInt, but an Integer is widened to long, so no value is lost.
     */
    public long getGetLong(HttpRequest hrequest, String key){
        long result = 0;
        if (hrequest.getParams.containsKey(key)){
            Object num = hrequest.getParams.get(key);
            if (num instanceof Integer){
                result = (int) num;
            }else if (num instanceof Long){
                result = (Long) num;
            }else if (num instanceof Boolean){
                if (((boolean) num) == true){result = 1;}else{result = 0;}
            }
        }
        return result;
    }

    /**
     * Any value present is turned into text with String.valueOf, so a number 5 gives "5" and a key
     * mapped to null gives the string "null"; only an absent key returns null.
     */
    public String getGetString(HttpRequest hrequest, String key){
        String s = null;
        if (hrequest.getParams.containsKey(key)){
            Object o = hrequest.getParams.get(key);
            s = String.valueOf(o);
        }
        return s;
    }
    /**
     * Only a real Boolean counts; the text "true" or the number 1 gives false.
     */
    public boolean getGetBoolean(HttpRequest hrequest, String key){
        boolean result = false;
        if (hrequest.getParams.containsKey(key)){
            Object o = hrequest.getParams.get(key);
            if (o instanceof Boolean) return (Boolean) o;
        }
        return result;
    }

    /**
     * Numbers return at once; when the key is missing or not numeric, currpage falls back to 1 and
     * pagesize to 9999, so a request without paging values reads page 1 of size 9999, while any
     * other key gives 0.
     */
    public int getPostInt(HttpRequest hrequest, String key){
        int result = 0;
        if (hrequest.postParams.containsKey(key)){
            Object num = hrequest.postParams.get(key);
            if (num instanceof Integer){
                return (int) num;
            }else if (num instanceof Long){
                return ((Long)num).intValue();
            }else if (num instanceof Boolean){
                if (((boolean) num) == true){return 1;}else{return 0;}
            }
        }
        // defaults for paging parameters that were not given as numbers
        if (key.equals("currpage")){
            result = 1;
        }
        if (key.equals("pagesize")){
            result = 9999;
        }
        return result;
    }

    /**
     * Unlike getPostInt there are no paging defaults here: an absent or non-numeric value gives 0.
     */
    public long getPostLong(HttpRequest hrequest, String key){
        long result = 0;
        if (hrequest.postParams.containsKey(key)){
            Object num = hrequest.postParams.get(key);
            if (num instanceof Integer){
                result = (int) num;
            }else if (num instanceof Long){
                result = (Long) num;
            }else if (num instanceof Boolean){
                if (((boolean) num) == true){result = 1;}else{result = 0;}
            }
        }
        return result;
    }

    public String getPostString(HttpRequest hrequest, String key){
        String s = null;
        if (hrequest.postParams.containsKey(key)){
            Object o = hrequest.postParams.get(key);
            s = String.valueOf(o);
        }
        return s;
    }

    /**
     * Accepts what Integer.parseInt accepts (optional sign, decimal digits, within int range);
     * null also gives false, since parseInt throws NumberFormatException for it.
     */
    public boolean isInteger(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The long range check lets getPostListAsLong accept numeric text too large for an int.
     */
    public boolean isLong(String value) {
        try {
            Long.parseLong(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Integer and Long items are taken directly, text items only if they parse as a long, and
     * anything else (booleans, doubles, nested objects) is dropped; e.g. [3, "42", "x", true]
     * gives [3, 42]. A missing key or a non-list value gives an empty list.
     */
    public List<Long> getPostListAsLong(HttpRequest hrequest, String key){
        List<Long> result = new ArrayList<>();
        if (hrequest.postParams.containsKey(key)){
            Object o = hrequest.postParams.get(key);
            if (o instanceof List){
                List<Object> datas = (List<Object>) o;
                for (int i = 0; i < datas.size(); i++){
                    Object val = datas.get(i);
                    if (val instanceof Integer){
                        result.add(((Integer) val).longValue());
                    }
                    // The Integer test above is a separate if, so an Integer item also reaches
                    // this test, matches neither Long nor String, and is added only once.
                    if (val instanceof Long){
                        result.add(((Long) val));
                    }else if (val instanceof String){
                        String item = (String) val;
                        if (isInteger(item) || isLong(item)){
                            result.add(Long.parseLong(item));
                        }
                    }
                }
            }
        }
        return result;
    }

    public String getPostUserfile(HttpRequest hrequest){
        return hrequest.postFiles.get("userfile");
    }

    /**
     * Plain success map with status 1 and errorcode 0, the same pair makeRespPage and makeRespData
     * write on success.
     */
    public Map<String, Object> makeOk(){
        Map<String, Object> data = new HashMap<>();
        data.put("status", 1);
        data.put("errorcode", 0);
        return data;
    }

    /**
     * Any exception from put is rethrown as an unchecked RuntimeException, so callers need not
     * handle a checked JSONException.
     */
    public JSONObject makeResp(int status, int errcode){
        JSONObject root = new JSONObject();
        try{
            root.put("status", status);
            root.put("errorcode", errcode);
            return root;
        }catch (Exception ex){
            throw new RuntimeException();
        }
    }

    /**
     * If key is "status" or "errorcode", its value overwrites the one set just before.
     */
    public Map<String, Object> makeRespKeyValue(int status, int errcode, String key, Object value){
        Map<String, Object> datas = new HashMap<>();
        datas.put("status", status);
        datas.put("errorcode", errcode);
        datas.put(key, value);
        return datas;
    }

    /**
     * Code-style reply: it carries only code, with no status or errorcode, like the code field
     * ConfAppHandler puts in its replies.
     */
    public JSONObject makeRespCode(int code){
        JSONObject root = new JSONObject();
        try{
            root.put("code", code);
            return root;
        }catch (Exception ex){
            throw new RuntimeException();
        }
    }

    public JSONObject makeRespCode(int code, String key, Object val){
        JSONObject root = new JSONObject();
        try{
            root.put("code", code);
            root.put(key, val);
            return root;
        }catch (Exception ex){
            throw new RuntimeException();
        }
    }

    public <E> Map<String, Object> makeRootDatas(int status, int errcode, List<E> data){
        return makeRespKeyValue(status, errcode, "datas", data);
    }

    /**
     * The page values are echoed from the arguments as the caller gives them; none is computed
     * from data.
     */
    public <E extends DSuper> Map<String, Object> makeRespPage(int currPage, int pageSize, int totalCounts, List<E> data){
        Map<String, Object> datas = new HashMap<>();
        datas.put("status", 1);
        datas.put("errorcode", 0);
        datas.put("CurrPage", currPage);
        datas.put("PageSize", pageSize);
        datas.put("TotalCounts", totalCounts);
        datas.put("datas", data);
        return datas;
    }

    /**
     * A null data gives status 0 with the text "data is null" in errorcode, where other replies
     * put a number. An exception during put is swallowed, and whatever was built so far is
     * returned.
     */
    public JSONObject makeRespData(JSONObject data){
        JSONObject jdatas = new JSONObject();
        try{
            if (data != null) {
                jdatas.put("status", 1);
                jdatas.put("errorcode", 0);
                jdatas.put("data", data);
            }else {
                jdatas.put("status", 0);
                jdatas.put("errorcode", "data is null");
            }
            return jdatas;
        }catch (Exception ex){
        }
        return jdatas;
    }

}
