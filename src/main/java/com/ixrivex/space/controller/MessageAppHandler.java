package com.ixrivex.space.controller;

import android.content.Context;

import com.google.gson.Gson;
import com.ixrivex.space.data.memory.Memory;
import com.ixrivex.space.data.table.data.DMessage;
import com.ixrivex.space.data.table.data.DPlayUser;
import com.ixrivex.space.httpserver.CtxWrapper;
import com.ixrivex.space.httpserver.HttpResponse;
import com.ixrivex.space.util.DateTime;

import java.net.InetSocketAddress;
import java.util.AbstractMap;
import java.util.Set;

public class MessageAppHandler extends BaseAppHandler {
    @Override
    public void doOnRequest(DPlayUser app, CtxWrapper ctx, Context context) throws Exception {
        switch (ctx.getUri()){
            case "/messages/contacts":{
                Set keys = ((AbstractMap) Memory.data.getCollection(DMessage.class)).keySet();
                HttpResponse.sendText(ctx, (new Gson()).toJson(keys));
                break;
            }
            case "/messages/list":{
                String password = getGetString(ctx.getHttpRequest(), "password");
                if (app.getPassword().equals(password)) {
                    app.setLoginIP(((InetSocketAddress) ctx.getCtx().channel().remoteAddress()).getAddress().getHostAddress());
                    app.setLastLogin(DateTime.time());
                    HttpResponse.sendText(ctx, "{\"code\":0}");
                } else {
                    HttpResponse.sendText(ctx, "{\"code\":-1}");
                }
                break;
            }
        }
    }
}
