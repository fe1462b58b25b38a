/*
 * Plain holder for an HTTP-style request, with its URI, method, headers, query and body
 * parameters, a path and a file name. isKeepAlive returns true whatever the fields hold.
 */
package com.ixrivex.space.websocket;

import java.util.Map;

public class WsRequestData {
    public String uri;                      // 请求资源
    public String method;                    // 请求方法
    public Map<String, String> headers;         // http请求头
    public Map<String, Object> getParams;       // get参数
    public Map<String, Object> postParams;      // post参数
    public String virt_path;
    public String filename;                 // file name

    public boolean isKeepAlive() {
        return true;
    }
}
