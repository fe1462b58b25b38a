/*
 * Handles sign-in and sign-out against one DPlayUser's password and keeps login state in DSession
 * records. isLogined accepts a request only when its sessionId names a stored, undeleted session
 * whose expire time has not passed, and deletes the session once it has. /signin issues a new
 * session cookie when the password matches; /sigout clears the user's login fields and deletes the
 * caller's session.
 */
package com.ixrivex.space.controller;

import android.content.Context;

import com.ixrivex.space.data.memory.Memory;
import com.ixrivex.space.data.table.data.DPlayUser;
import com.ixrivex.space.data.table.data.DSession;
import com.ixrivex.space.httpserver.CtxWrapper;
import com.ixrivex.space.httpserver.HttpRequest;
import com.ixrivex.space.httpserver.HttpResponse;
import com.ixrivex.space.util.DateTime;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

public class LoginAppHandler extends BaseAppHandler {
    public boolean isNeedLogin(DPlayUser app){
        return app.getNeedlogin();
    }

    public boolean isLogined(DPlayUser app, HttpRequest req){
        String sessionId = req.getSessionId();
        if (sessionId != null) {
            DSession session = DSession.data(sessionId);
            if (session != null && !session.isDeleted()) {
                // DateTime.time() and getExpire are compared directly, so both must use the same
                // time unit; a session is still valid at the exact expire instant.
                if (DateTime.time() <= session.getExpire()){
                    // ok
                    return true;
                } else {
                    // expired
                    session.delete();
                }
            }
        }
        return false;
    }

    @Override
    public void doOnRequest(DPlayUser user, CtxWrapper ctx, Context context) throws Exception {
        switch (ctx.getUri()){
            case "/signin":{
                String password = getGetString(ctx.getHttpRequest(), "password");
                // The password comes from the query string and is compared with equals, so
                // user.getPassword() must not be null; a mismatch is answered with code -1, not an
                // HTTP error status.
                if (user.getPassword().equals(password)) {
                    // Records the client's IP from the Netty channel's remote address; the cast
                    // requires an InetSocketAddress.
                    user.setLoginIP(((InetSocketAddress) ctx.getCtx().channel().remoteAddress()).getAddress().getHostAddress());
                    user.setLastLogin(DateTime.time());

                    Map<String, String> headers = new HashMap<String, String>();
                    DSession cookie = DSession.makeNewCookie();
                    headers.put("Set-Cookie", "sessionId=" + cookie.getSessionId());
                    HttpResponse.sendText(ctx, headers, "{\"code\":0}");

                    // Stored in the in-memory DSession collection keyed by its session id, the
                    // same value sent in the Set-Cookie header.
                    Memory.data.getCollection(DSession.class).put(cookie.getSessionId(), cookie);
                } else {
                    HttpResponse.sendText(ctx, "{\"code\":-1}");
                }
                break;
            }
            case "/sigout":{
                user.setLastLogin(0);
                user.setLoginIP("");
                HttpResponse.sendText(ctx, "{\"code\":0}");

                String sessionId = ctx.getSessionId();
                // A missing or empty id leaves no session to delete; the user's login fields are
                // cleared either way.
                if (sessionId != null && !sessionId.isEmpty()) {
                    DSession session = DSession.data(sessionId);
                    if (session != null) {
                        session.delete();
                    }
                }
            } break;
        }
    }
}
