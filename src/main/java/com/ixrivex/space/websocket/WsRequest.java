/*
 * Holds one decoded frame: cmd is the value of the JSON payload's "cmd", and request is the whole
 * parsed object.
 */
package com.ixrivex.space.websocket;

import org.json.JSONObject;

public class WsRequest {
    public int cmd;
    public int mask;
    public JSONObject request;

}
