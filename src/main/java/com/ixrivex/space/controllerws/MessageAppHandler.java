/*
 * Answers websocket requests by their numeric cmd: connect and heartbeat get a fixed reply, while
 * the message commands list, add or delete DMessage records and send the result back on the same
 * channel context. Each recognised command replies exactly once, and an unknown cmd is only
 * logged, so that client gets no reply.
 */
package com.ixrivex.space.controllerws;

import android.util.Log;

import com.ixrivex.space.controller.WsResponse;
import com.ixrivex.space.data.RM;
import com.ixrivex.space.data.table.data.DMessage;
import com.ixrivex.space.interfaces.InterfaceWsHandler;
import com.ixrivex.space.util.DateTime;
import com.ixrivex.space.util.eventbus.Event;
import com.ixrivex.space.util.eventbus.EventBusCode;
import com.ixrivex.space.util.eventbus.EventBusUtil;
import com.ixrivex.space.websocket.WsRequest;

import io.netty.channel.ChannelHandlerContext;

import java.util.HashMap;

public class MessageAppHandler implements InterfaceWsHandler {
    @Override
    public void doOnRequest(ChannelHandlerContext ctx, WsRequest message) throws Exception {
        switch (message.cmd) {
            // connect
            case 1000: {
                WsResponse.sendToClient(ctx, 1000, "code", 0);
                break;
            }
            // heart beat
            case 1006: {
                WsResponse.sendToClient(ctx, message.cmd, new HashMap());
                break;

            }
            // delete message
            case 1011: {
                // Type 1 removes one message chosen by messageId and type 2 marks every message
                // deleted; any other type changes nothing but still gets code 0.
                int type = message.request.getInt("type");

                if (type == 1) {
                    int id = message.request.getInt("messageId");
                    DMessage dMessage = DMessage.data(id);
                    // An id with no stored message is skipped silently and the reply below still
                    // reports success.
                    if (dMessage != null) {
                        dMessage.delete();
                    }
                } else if (type == 2) {
                    DMessage.data().setAllDeleted();
                }
                WsResponse.sendToClient(ctx, message.cmd, "code", 0);
                break;
            }
            // get all messages
            case 1001: {
                WsResponse.sendToClient(ctx, message.cmd, "datas", DMessage.data().toList(null));
                break;
            }
            // push message
            case 1010: {
                int type = message.request.getInt("type");
                String content = message.request.getString("message");
                DMessage msg = new DMessage();
                // The id comes from RM's shared counter, so RM.initInstance must have run first or
                // RM.M() returns null here.
                msg.setId(RM.M().createID(DMessage.class));
                msg.setItemType(1);
                msg.setType(type);
                msg.setMessage(content);
                msg.setAbsoultePath("");
                msg.setCreateTime(DateTime.time());
                // The record is stored before the reply, so a later cmd 1001 lists it.
                DMessage.data().put(msg.getId(), msg);

                WsResponse.sendToClient(ctx, message.cmd, "data", msg);

                // In-app listeners are told after the client has its reply; the numeric arguments
                // are passed to the event as given.
                EventBusUtil.sendEvent(new Event(EventBusCode.EventCode.FragmentTab_MY, 1002L, 2, EventBusCode.EventID.TEXT_MESSAGE));
                break;
            }
            default: {
                Log.d("ERROR", "doOnRequest cmd not found = " + message.cmd);
                break;
            }
        }
    }
}
