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
import com.ixrivex.space.interfaces.HttpRquestInter;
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

/**
 * Static helpers that POST forms through OkGo. Every request adds sess (the saved token), packname
 * and appver before the caller's parameters.
 */
public class HttpClientRequest {


    /**
     * 提交表单
     *
     * @param context
     * @param action
     * @param paraParams
     * @param classz
     * @param httpRquestInter
     * @param <T>
     */
    public static <T> void getRequets(final Context context,
                                      String action, Map<String, String> paraParams, final Class classz, final HttpRquestInter<T> httpRquestInter) {
        // Sends a POST despite the name. The no-arg DialogJsonCallback means no loading dialog.
        String packageName = context.getPackageName();
        String appVersion = "" + MyApplication.getAppVersion(context);
        String token = SaveAPPData.getMyToken(context);

        OkGo.<String>post( action).params("sess", token).params("packname", packageName).params("appver", appVersion).params(paraParams).execute(new DialogJsonCallback() {


            @Override
            public void onError(Response<String> response) {
                try {
                    httpRquestInter.onError(response.body());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(Response<String> response) {
                // Gson maps the whole body onto classz, and the result is cast to T unchecked. A
                // parse failure throws out of this callback.
                T t = (T) new Gson().fromJson(response.body(), classz);
                httpRquestInter.onResponse(t);
            }
        });
    }
    /**
     * Turns values into strings: null becomes "", and a Set or List loses its brackets and every
     * space. Example: [1, 2, 3] becomes "1,2,3", and ["a b"] becomes "ab".
     */
    public static Map<String, String> makeParams2(Map<String, Object> params) {
        Map<String, String> map = new HashMap<>();
        Set<Map.Entry<String, Object>> entrySet = params.entrySet();
        for (Map.Entry<String, Object> stringObjectEntry : entrySet) {
            if (stringObjectEntry.getValue() == null) {
                map.put(stringObjectEntry.getKey(), "");
            } else if (stringObjectEntry.getValue() instanceof Set) {
                // Trims the first and last character of toString, so it depends on the collection
                // printing as "[...]".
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
    public static void getRequetsNew(final Context context, String action,
                                     final Map<String, Object> params) {


        final Map<String, String> map = new HashMap<>();

        Set<Map.Entry<String, Object>> entrySet = params.entrySet();
        final Iterator<Map.Entry<String, Object>> iterator = entrySet.iterator();
        while (iterator.hasNext()) {
            final Map.Entry<String, Object> stringStringEntry = iterator.next();
            // Uses plain toString, without makeParams2's null and collection handling, so a List
            // keeps its brackets.
            map.put(stringStringEntry.getKey(), stringStringEntry.getValue().toString());
        }


        // With a null callback the response is not parsed.
        getRequetsNew2(context, action, map, null);
    }

    public static void getRequetsNew(final Context context, String action,
                                     final HttpRequestNew httpRequestNew) {


        getRequetsNew2(context, action, new HashMap<>(), httpRequestNew);
    }

    public static void getRequetsNew(final Context context, String action,
                                     final Map<String, Object> params, final HttpRequestNew httpRequestNew) {


        final Map<String, String> map = makeParams2(params);


        getRequetsNew2(context, action, map, httpRequestNew);
    }


    public static void getRequetsFragments(final Context context, String action,
                                           final Map<String, Object> params, final HttpRequestFragment httpRequestNew) {


        final Map<String, String> map = makeParams2(params);


        getRequetFragments2(context, action, map, httpRequestNew);
    }
  public static void getRequetPager(final Context context, String action,
                                              final Map<String, Object> params, final HttpRequestPager httpRequestNew) {


        final Map<String, String> map = makeParams2(params);


        getRequetPager2(context, action, map, httpRequestNew);
    }


    /**
     * The body must be a JSON object. Missing fields default through opt*: code and count to 0,
     * msg to "", data and ext to null.
     */
    public static void getRequetsNew2(final Context context, String action,
                                      final Map<String, String> params, final HttpRequestNew httpRequestNew) {
        String packageName = context.getPackageName();
        String appVersion = "" + MyApplication.getAppVersion(context);
        String token = SaveAPPData.getMyToken(context);


        OkGo.<String>post( action).params("sess", token).params("packname", packageName).params("appver", appVersion).params(params).execute(new DialogJsonCallback() {


            @Override
            public void onSuccess(Response<String> response) {
                // Without a callback the body is never parsed, so a malformed body goes unnoticed.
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
                        // A body that is not a JSON object is rethrown unchecked from the
                        // callback.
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
     * Same envelope parsing as getRequetsNew2, but errors forward the raw body to the callback.
     */
    private static void getRequetFragments2(final Context context, String action,
                                                      final Map<String, String> params, final HttpRequestFragment httpRequestNew) {
        String packageName = context.getPackageName();
        String appVersion = "" + MyApplication.getAppVersion(context);
        String token = SaveAPPData.getMyToken(context);


        OkGo.<String>post( action).params("sess", token).params("packname", packageName).params("appver", appVersion).params(params).execute(new DialogJsonCallback() {


            @Override
            public void onError(Response<String> response) {
                try {
                    Object ret = response.body();
                    if (httpRequestNew!=null){
                        httpRequestNew.onError((String) ret);
                    }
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
     * Errors forward the raw body to the HttpRequestPager callback when one is given.
     */
    private static void getRequetPager2(final Context context, String action,
                                                      final Map<String, String> params, final HttpRequestPager httpRequestNew) {
        String packageName = context.getPackageName();
        String appVersion = "" + MyApplication.getAppVersion(context);
        String token = SaveAPPData.getMyToken(context);

        OkGo.<String>post( action).params("sess", token).params("packname", packageName).params("appver", appVersion).params(params).execute(new DialogJsonCallback() {


            @Override
            public void onError(Response<String> response) {
                try {
                    Object o = response.body();
                    if (httpRequestNew!=null){
                        httpRequestNew.onError((String) o);
                    }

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
                        httpRequestNew.onResponse(code, msg, count, toList(data), ext);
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
     * @param httpRquestInter
     * @param <T>
     */
    public static <T> void postRequest(final Context context, String action,
                                       Map<String, String> paraParams, final Class classz, final HttpRquestInter<T> httpRquestInter) {
        // Same as getRequets, except a Gson or callback exception is caught and logged. In that
        // case onResponse is not reached.
        String packageName = context.getPackageName();
        String appVersion = "" + MyApplication.getAppVersion(context);
        String token = SaveAPPData.getMyToken(context);
        OkGo.<String>post( action).params("sess", token).params("packname", packageName).params("appver", appVersion).params(paraParams).execute(new DialogJsonCallback() {

            @Override
            public void onError(Response<String> response) {
                try {
                    httpRquestInter.onError(response.body());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            @Override
            public void onSuccess(Response<String> response) {

                try {
                    T t = (T) new Gson().fromJson(response.body(), classz);
                    httpRquestInter.onResponse(t);
                } catch (Exception e) {
                    // The log line carries action, target class and raw body to identify the
                    // failing request.
                    Log.d("Exception", "postRequest, action:" + action + ", classz:" + classz.getName() + ", response:" + response.body());
                }


            }
        });

    }


    public static void postRequestNew(final Context context, String action,
                                      final HttpRequestNew httpRequestNew) {


        // Posts with only the three fixed parameters.
        postRequestNew(context, action, new HashMap<String, Object>(), httpRequestNew);
    }

    public static void postRequestNew(final Context context, String action, final Map<String, Object> params, final HttpRequestNew httpRequestNew) {


        // Map values pass through makeParams2, so null becomes "" and collections become
        // comma-joined.
        final Map<String, String> map = makeParams2(params);
        postRequestNew2(context, action, map, httpRequestNew);
    }
    public static void postRequestPager(final Context context, String action, final Map<String, Object> params, final HttpRequestPager httpRequestNew) {
        // Flattened the same way as postRequestNew.
        final Map<String, String> map = makeParams2(params);
        postRequestPager2(context, action, map, httpRequestNew);
    }



    /*******
     * 提交表单
     *
     * @param context
     * @param action
     * @param paraParams
     * @param httpRquestInter
     */
    public static void postRequestNew2(final Context context, String action,
                                       Map<String, String> paraParams, final HttpRequestNew httpRquestInter) {


        // On failure this only shows a timeout toast; the callback hears nothing.
        String packageName = context.getPackageName();
        String appVersion = "" + MyApplication.getAppVersion(context);
        String token = SaveAPPData.getMyToken(context);
        OkGo.<String>post( action).params("sess", token).params("packname", packageName).params("appver", appVersion).params(paraParams).execute(new DialogJsonCallback() {


            @Override
            public void onError(Response<String> response) {
                try {
                    // The toast is wrapped so an exception from it cannot escape the error
                    // callback.
                    ToastManager.showShortToast(context, "网络连接超时，请检查您的网络");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(Response<String> response) {

                if (httpRquestInter != null) {
                    JSONObject json = null;
                    try {
                        json = new JSONObject(response.body());
                        int code = json.optInt("code");
                        String msg = json.optString("msg");
                        int count = json.optInt("count");
                        JSONArray data = json.optJSONArray("data");
                        JSONObject ext = json.optJSONObject("ext");
                        httpRquestInter.onResponse(code, msg, count, data, ext);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }

                }


            }
        });
    }


    public static void postRequestNewError(final Context context, String action,
                                           Map<String, String> paraParams, final HttpRequestNewError httpRquestInter) {
        // On error the callback is called without a null check, so callers must pass one.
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
                // Runs after the toast, whether or not the toast threw.
                httpRquestInter.onError(response.body());
            }

            @Override
            public void onSuccess(Response<String> response) {

                if (httpRquestInter != null) {
                    JSONObject json = null;
                    try {
                        json = new JSONObject(response.body());
                        int code = json.optInt("code");
                        String msg = json.optString("msg");
                        int count = json.optInt("count");
                        JSONArray data = json.optJSONArray("data");
                        JSONObject ext = json.optJSONObject("ext");
                        // Same envelope defaults as elsewhere: code and count 0, msg "", data and
                        // ext null when absent.
                        httpRquestInter.onResponse(code, msg, count, data, ext);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }

                }


            }
        });
    }

    private static void postRequestPager2(final Context context, String action,
                                         Map<String, String> paraParams, final HttpRequestPager httpRquestInter) {
        String packageName = context.getPackageName();
        String appVersion = "" + MyApplication.getAppVersion(context);
        String token = SaveAPPData.getMyToken(context);
        OkGo.<String>post( action).params("sess", token).params("packname", packageName).params("appver", appVersion).params(paraParams).execute(new DialogJsonCallback() {


            @Override
            public void onError(Response<String> response) {
                try {
                    Object ret = response.body();
                    if (httpRquestInter!=null){
                        httpRquestInter.onError((String) ret);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(Response<String> response) {
                int code;
                String msg ;
                int count ;
                JSONArray data;
                JSONObject ext ;
                        if (httpRquestInter != null) {
                    JSONObject json = null;
                    try {
                        json = new JSONObject(response.body());
                        code = json.optInt("code");
                        msg = json.optString("msg");
                        count = json.optInt("count");
                        data = json.optJSONArray("data");
                        ext = json.optJSONObject("ext");
                        httpRquestInter.onResponse(code, msg, count, toList(data), ext);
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
        List<Object> list = new ArrayList<>();
        for (int i = 0; data != null && i < data.length(); i++) {
            list.add(data.opt(i));
        }
        return list;
    }
}
