/*
 * Turns an OkHttp response body into T with Gson, using either a Type or a Class chosen by the
 * constructor. With the no-argument constructor both are null, so the parsed result is null.
 */
package com.example.okgolib.callback;

import com.google.gson.Gson;
import com.lzy.okgo.callback.AbsCallback;

import java.lang.reflect.Type;

import okhttp3.Response;
import okhttp3.ResponseBody;

abstract public class JsonCallback<T> extends AbsCallback<T> {

    private Type mType;
    private Class<T> clazz;

    public JsonCallback() {
    }

    public JsonCallback(Type type){
        mType=type;
    }

    public JsonCallback(Class<T> clazz) {
        this.clazz=clazz;
    }

    @Override
    public T convertResponse(Response response) throws Throwable {
        ResponseBody body = response.body();
        // A missing body yields null before Gson runs, and a null result is handed to the
        // callback.
        if(body==null){
            return null;
        }
        Gson gson = new Gson();
        T data = null;
        String result = response.body().string();

        if (mType != null) {
            data = gson.fromJson(result, mType);
        }
        // Each constructor sets at most one of mType and clazz, so only one of these two parses
        // runs.
        if (clazz != null) {
            data = gson.fromJson(result,clazz);
        }

        return  data;
    }

}
