/*
 * Sends form POSTs through OkGo to the URL passed as action and delivers the reply in one of two
 * forms. Each POST adds the session token, package name and app version before the caller's
 * fields. getRequests and postRequest parse the whole body with Gson into a given class. The other
 * methods read a JSON envelope of code, msg, count, data and ext and hand it to the matching
 * callback interface; the pager variants turn data into a list through toList. Public overloads
 * mostly just convert parameter maps and forward to a worker method, and each worker uses a
 * DialogJsonCallback built without an activity, so no loading dialog appears.
 */
package com.ixrivex.space.net;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.ixrivex.space.MyApplication;
import com.ixrivex.space.config.SaveAPPData;
import com.ixrivex.space.interfaces.HttpRequestFragment;
import com.ixrivex.space.interfaces.HttpRequestNew;
import com.ixrivex.space.interfaces.HttpRequestNewError;
import com.ixrivex.space.interfaces.HttpRequestPager;
import com.ixrivex.space.interfaces.HttpRequestInter;
import com.ixrivex.space.util.ToastManager;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpClientRequest {


    /**
     * 提交表单
     *
     * @param context
     * @param action
     * @param paraParams
     * @param classz
     * @param httpRequestInter
     * @param <T>
     */
    public static <T> void getRequests(final Context context,
                                      String action, Map<String, String> paraParams, final Class classz, final HttpRequestInter<T> httpRequestInter) {
        // The token, package name and version are read on every call, so each request carries the
        // values current at send time.
        String packageName = context.getPackageName();
        String appVersion = "" + MyApplication.getAppVersion(context);
        String token = SaveAPPData.getMyToken(context);

        // The inherited onStart and onFinish still run but do nothing, because this callback has
        // no dialog or activity. The overrides below replace its onSuccess entirely.
        OkGo.<String>post( action).params("sess", token).params("packname", packageName).params("appver", appVersion).params(paraParams).execute(new DialogJsonCallback() {


            @Override
            public void onError(Response<String> response) {
                try {
                    // The raw error body goes to the callback; any exception the callback throws
                    // is printed, not propagated.
                    httpRequestInter.onError(response.body());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(Response<String> response) {
                // The cast is unchecked, so classz must be the class the callback expects as T. A
                // Gson parse exception is not caught here, unlike in postRequest.
                httpRequestInter.onResponse((T) new Gson().fromJson(response.body(), classz));
            }
        });
    }
    /**
     * Flattens a parameter map to strings for OkGo. null becomes an empty string, a Set or List
     * becomes its toString with the outer brackets cut and every space removed, and anything else
     * uses toString. For example, the list [3, 7, 9] gives "3,7,9", an empty list gives "", and an
     * element such as "a b" becomes "ab".
     */
    public static Map<String, String> makeParams(Map<String, Object> params) {
        Map<String, String> map = new HashMap<>();
        Set<Map.Entry<String, Object>> entrySet = params.entrySet();
        for (Map.Entry<String, Object> stringObjectEntry : entrySet) {
            if (stringObjectEntry.getValue() == null) {
                map.put(stringObjectEntry.getKey(), "");
            } else if (stringObjectEntry.getValue() instanceof Set) {
                // substring(1, length - 1) relies on the collection's toString wrapping its
                // elements in brackets, as the standard collections do.
                String substring = stringObjectEntry.getValue().toString().substring(1, stringObjectEntry.getValue().toString().length() - 1).replace(" ","");
                map.put(stringObjectEntry.getKey(), substring);
            } else if (stringObjectEntry.getValue() instanceof List) {
                String substring = stringObjectEntry.getValue().toString().substring(1, stringObjectEntry.getValue().toString().length() - 1).replace(" ","");
                map.put(stringObjectEntry.getKey(), substring);
            } else {
                map.put(stringObjectEntry.getKey(), stringObjectEntry.getValue().toString());
            }
        }
        return map;
    }
    /**
     * No callback is passed, so the reply arrives but nothing reads it. A null value in params
     * throws NullPointerException at toString, before any request is sent.
     */
    public static void getRequestsNew(final Context context, String action,
                                     final Map<String, Object> params) {


        final Map<String, String> map = new HashMap<>();

        Set<Map.Entry<String, Object>> entrySet = params.entrySet();
        final Iterator<Map.Entry<String, Object>> iterator = entrySet.iterator();
        while (iterator.hasNext()) {
            final Map.Entry<String, Object> stringObjectEntry = iterator.next();
            // Uses plain toString, without makeParams's null and collection handling, so a List
            // keeps its brackets.
            map.put(stringObjectEntry.getKey(), stringObjectEntry.getValue().toString());
        }


        getRequestsNew2(context, action, map, null);
    }

    /**
     * Sends only the three fixed fields, with an empty parameter map.
     */
    public static void getRequestsNew(final Context context, String action,
                                     final HttpRequestNew httpRequestNew) {


        getRequestsNew2(context, action, new HashMap<>(), httpRequestNew);
    }

    /**
     * Same as the previous overload, but the caller's map is flattened by makeParams first.
     */
    public static void getRequestsNew(final Context context, String action,
                                     final Map<String, Object> params, final HttpRequestNew httpRequestNew) {


        getRequestsNew2(context, action, makeParams(params), httpRequestNew);
    }


    /**
     * Same as the map overload of getRequestsNew, but the reply goes to a HttpRequestFragment,
     * which also receives error bodies.
     */
    public static void getRequestsFragments(final Context context, String action,
                                           final Map<String, Object> params, final HttpRequestFragment httpRequestFragment) {


        getRequestFragments2(context, action, makeParams(params), httpRequestFragment);
    }
  /**
   * Like getRequestsFragments, except the data array reaches the callback as a List built by
   * toList.
   */
  public static void getRequestPager(final Context context, String action,
                                              final Map<String, Object> params, final HttpRequestPager httpRequestPager) {


        getRequestPager2(context, action, makeParams(params), httpRequestPager);
    }


    /**
     * Worker for the getRequestsNew overloads. A null callback is allowed and makes the reply be
     * ignored, and a failed request is dropped because onError is empty.
     */
    public static void getRequestsNew2(final Context context, String action,
                                      final Map<String, String> params, final HttpRequestNew httpRequestNew) {
        String packageName = context.getPackageName();
        String appVersion = "" + MyApplication.getAppVersion(context);
        String token = SaveAPPData.getMyToken(context);


        // Caller params are added after the three fixed fields.
        OkGo.<String>post( action).params("sess", token).params("packname", packageName).params("appver", appVersion).params(params).execute(new DialogJsonCallback() {


            @Override
            public void onSuccess(Response<String> response) {
                if (httpRequestNew != null) {
                    JSONObject json = null;
                    try {
                        // The body must be a JSON object; anything else raises JSONException,
                        // which is rethrown unchecked from this callback.
                        json = new JSONObject(response.body());
                        // The opt getters supply defaults for missing keys: 0 for code and count,
                        // an empty string for msg, and null for data and ext. The callback must
                        // therefore accept a null array and a null object.
                        int code = json.optInt("code");
                        String msg = json.optString("msg");
                        int count = json.optInt("count");
                        JSONArray data = json.optJSONArray("data");
                        JSONObject ext = json.optJSONObject("ext");
                        httpRequestNew.onResponse(code, msg, count, data, ext);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }

                }
            }

            @Override
            public void onError(Response<String> response) {

            }
        });
    }


    /**
     * Same envelope parsing as getRequestsNew2, but errors forward the raw body to the callback.
     */
    private static void getRequestFragments2(final Context context, String action,
                                                      final Map<String, String> params, final HttpRequestFragment httpRequestFragment) {
        String packageName = context.getPackageName();
        String appVersion = "" + MyApplication.getAppVersion(context);
        String token = SaveAPPData.getMyToken(context);


        OkGo.<String>post( action).params("sess", token).params("packname", packageName).params("appver", appVersion).params(params).execute(new DialogJsonCallback() {


            @Override
            public void onError(Response<String> response) {
                try {
                    Object body = response.body();
                    // With a null callback the error is dropped; otherwise the body is passed on
                    // as it is.
                    if (httpRequestFragment!=null){
                        httpRequestFragment.onError((String) body);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(Response<String> response) {
                if (httpRequestFragment != null) {
                    JSONObject json = null;
                    try {
                        json = new JSONObject(response.body());
                        int code = json.optInt("code");
                        String msg = json.optString("msg");
                        int count = json.optInt("count");
                        JSONArray data = json.optJSONArray("data");
                        JSONObject ext = json.optJSONObject("ext");
                        httpRequestFragment.onResponse(code, msg, count, data, ext);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }

                }
            }
        });
    }

    /**
     * Worker for getRequestPager. On error it forwards the raw body if a callback exists. On
     * success it converts data with toList, so a missing array arrives as an empty list instead of
     * null.
     */
    private static void getRequestPager2(final Context context, String action,
                                                      final Map<String, String> params, final HttpRequestPager httpRequestPager) {
        String packageName = context.getPackageName();
        String appVersion = "" + MyApplication.getAppVersion(context);
        String token = SaveAPPData.getMyToken(context);

        OkGo.<String>post( action).params("sess", token).params("packname", packageName).params("appver", appVersion).params(params).execute(new DialogJsonCallback() {


            @Override
            public void onError(Response<String> response) {
                try {
                    Object body = response.body();
                    if (httpRequestPager!=null){
                        httpRequestPager.onError((String) body);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(Response<String> response) {
                     if (httpRequestPager != null) {
                    JSONObject json = null;
                    try {
                        json = new JSONObject(response.body());
                        int code = json.optInt("code");
                        String msg = json.optString("msg");
                        int count = json.optInt("count");
                        JSONArray data = json.optJSONArray("data");
                        JSONObject ext = json.optJSONObject("ext");
                        httpRequestPager.onResponse(code, msg, count, toList(data), ext);
                    } catch (JSONException e) {
                         throw new RuntimeException(e);
                          }

                }


            }
        });
    }


    /**
     * 提交表单
     *
     * @param context
     * @param action
     * @param paraParams
     * @param classz
     * @param httpRequestInter
     * @param <T>
     */
    public static <T> void postRequest(final Context context, String action,
                                       Map<String, String> paraParams, final Class classz, final HttpRequestInter<T> httpRequestInter) {
        // Same as getRequests, except a Gson or callback exception is caught and logged. In that
        // case onResponse is not reached.
        String packageName = context.getPackageName();
        String appVersion = "" + MyApplication.getAppVersion(context);
        String token = SaveAPPData.getMyToken(context);
        // Unlike postRequestNew2, a failure goes to the callback's onError with the raw body
        // instead of showing a toast.
        OkGo.<String>post( action).params("sess", token).params("packname", packageName).params("appver", appVersion).params(paraParams).execute(new DialogJsonCallback() {

            @Override
            public void onError(Response<String> response) {
                try {
                    httpRequestInter.onError(response.body());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            @Override
            public void onSuccess(Response<String> response) {

                try {
                    httpRequestInter.onResponse((T) new Gson().fromJson(response.body(), classz));
                } catch (Exception e) {
                    // The log entry names the action, the target class and the raw body, which
                    // identifies which reply could not be handled.
                    Log.d("Exception", "postRequest, action:" + action + ", classz:" + classz.getName() + ", response:" + response.body());
                }


            }
        });

    }


    /**
     * Empty-parameter shortcut: it goes through the map overload, so makeParams runs on an empty
     * map.
     */
    public static void postRequestNew(final Context context, String action,
                                      final HttpRequestNew httpRequestNew) {


        postRequestNew(context, action, new HashMap<String, Object>(), httpRequestNew);
    }

    public static void postRequestNew(final Context context, String action, final Map<String, Object> params, final HttpRequestNew httpRequestNew) {


        // Map values pass through makeParams, so null becomes "" and collections become
        // comma-joined.
        postRequestNew2(context, action, makeParams(params), httpRequestNew);
    }
    /**
     * Routes to postRequestPager2 after makeParams, so nulls and collections are flattened the
     * same way as for postRequestNew.
     */
    public static void postRequestPager(final Context context, String action, final Map<String, Object> params, final HttpRequestPager httpRequestPager) {
        postRequestPager2(context, action, makeParams(params), httpRequestPager);
    }



    /*******
     * 提交表单
     *
     * @param context
     * @param action
     * @param paraParams
     * @param httpRequestNew
     */
    public static void postRequestNew2(final Context context, String action,
                                       Map<String, String> paraParams, final HttpRequestNew httpRequestNew) {


        // Failures never reach httpRequestNew: onError only shows a timeout toast, whatever the
        // actual cause. A null callback also ignores successful replies.
        String packageName = context.getPackageName();
        String appVersion = "" + MyApplication.getAppVersion(context);
        String token = SaveAPPData.getMyToken(context);
        OkGo.<String>post( action).params("sess", token).params("packname", packageName).params("appver", appVersion).params(paraParams).execute(new DialogJsonCallback() {


            @Override
            public void onError(Response<String> response) {
                try {
                    ToastManager.showShortToast(context, "网络连接超时，请检查您的网络");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(Response<String> response) {

                if (httpRequestNew != null) {
                    JSONObject json = null;
                    try {
                        json = new JSONObject(response.body());
                        int code = json.optInt("code");
                        String msg = json.optString("msg");
                        int count = json.optInt("count");
                        JSONArray data = json.optJSONArray("data");
                        JSONObject ext = json.optJSONObject("ext");
                        httpRequestNew.onResponse(code, msg, count, data, ext);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }

                }


            }
        });
    }


    /**
     * This is the only worker that both shows a toast and forwards the raw error body on failure.
     * The toast comes first, and any exception it throws is swallowed so the forward still runs.
     */
    public static void postRequestNewError(final Context context, String action,
                                           Map<String, String> paraParams, final HttpRequestNewError httpRequestNewError) {
        String packageName = context.getPackageName();
        String appVersion = "" + MyApplication.getAppVersion(context);
        String token = SaveAPPData.getMyToken(context);
        OkGo.<String>post( action).params("sess", token).params("packname", packageName).params("appver", appVersion).params(paraParams).execute(new DialogJsonCallback() {


            @Override
            public void onError(Response<String> response) {
                try {
                    ToastManager.showShortToast(context, "网络连接失败");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                httpRequestNewError.onError(response.body());
            }

            @Override
            public void onSuccess(Response<String> response) {

                if (httpRequestNewError != null) {
                    JSONObject json = null;
                    try {
                        json = new JSONObject(response.body());
                        int code = json.optInt("code");
                        String msg = json.optString("msg");
                        int count = json.optInt("count");
                        JSONArray data = json.optJSONArray("data");
                        JSONObject ext = json.optJSONObject("ext");
                        httpRequestNewError.onResponse(code, msg, count, data, ext);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }

                }


            }
        });
    }

    /**
     * Same delivery as getRequestPager2: errors forward the raw body, and a success passes the
     * envelope with data converted to a list by toList.
     */
    private static void postRequestPager2(final Context context, String action,
                                         Map<String, String> paraParams, final HttpRequestPager httpRequestPager) {
        String packageName = context.getPackageName();
        String appVersion = "" + MyApplication.getAppVersion(context);
        String token = SaveAPPData.getMyToken(context);
        OkGo.<String>post( action).params("sess", token).params("packname", packageName).params("appver", appVersion).params(paraParams).execute(new DialogJsonCallback() {


            @Override
            public void onError(Response<String> response) {
                try {
                    Object body = response.body();
                    if (httpRequestPager!=null){
                        httpRequestPager.onError((String) body);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(Response<String> response) {
                // These locals are assigned only inside the null check, and each is set before
                // onResponse uses it.
                int code;
                String msg ;
                int count ;
                JSONArray data;
                JSONObject ext ;
                        if (httpRequestPager != null) {
                    JSONObject json = null;
                    try {
                        json = new JSONObject(response.body());
                        code = json.optInt("code");
                        msg = json.optString("msg");
                        count = json.optInt("count");
                        data = json.optJSONArray("data");
                        ext = json.optJSONObject("ext");
                        httpRequestPager.onResponse(code, msg, count, toList(data), ext);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                                }
                }


            }
        });
    }

    /**
     * The data array's entries as the list a HttpRequestPager takes; an absent array gives an empty
     * list.
     */
    private static List<Object> toList(JSONArray data) {
        // opt(i) returns each raw element, so items stay as whatever org.json parsed, such as
        // JSONObject, String or Number. The loop condition checks data on every pass.
        List<Object> list = new ArrayList<>();
        for (int i = 0; data != null && i < data.length(); i++) {
            list.add(data.opt(i));
        }
        return list;
    }
}
