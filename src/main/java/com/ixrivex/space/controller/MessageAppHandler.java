/*
 * Answers the two message endpoints from the in-memory store: the key set of the DMessage
 * collection as a JSON array, and all messages wrapped in a code/datas object.
 */
package com.ixrivex.space.controller;

import android.content.Context;

import com.google.gson.Gson;
import com.ixrivex.space.data.memory.Memory;
import com.ixrivex.space.data.table.data.DMessage;
import com.ixrivex.space.data.table.data.DPlayUser;
import com.ixrivex.space.httpserver.CtxWrapper;
import com.ixrivex.space.httpserver.HttpResponse;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MessageAppHandler extends BaseAppHandler {
    @Override
    public void doOnRequest(DPlayUser app, CtxWrapper ctx, Context context) throws Exception {
        switch (ctx.getUri()){
            case "/messages/contacts":{
                // The collection is cast to AbstractMap to reach its keys, and Gson writes the key
                // set as a JSON array.
                Set keys = ((AbstractMap) Memory.data.getCollection(DMessage.class)).keySet();
                HttpResponse.sendText(ctx, (new Gson()).toJson(keys));
                break;
            }
            case "/messages/list":{
                // The stored text messages, oldest first, as the messages tab shows them.
                List<DMessage> messages = DMessage.data().toList("getCreateTime#1");
                Map<String, Object> result = new HashMap<>();
                result.put("code", 0);
                result.put("datas", messages);
                HttpResponse.sendRoot(ctx, result);
                break;
            }
        }
    }
}
