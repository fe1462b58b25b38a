/*
 * Holds one parsed request as public fields: headers, method, URI, path parts, and query, form and
 * file parameters. Its methods read the session id out of the Cookie header. The headers map must
 * be set before getCookie or getSessionId is called.
 */
package com.ixrivex.space.httpserver;

import java.util.Map;

public class HttpRequest {
    public Map<String, String> headers;
    public String method;
    public String uri;
    public String virt_path;
    public String filename;

    public Map<String, Object> getParams;
    public Map<String, Object> postParams;
    public Map<String, String> postFiles;

    public String getCookie() {
        // The decoder's map matches "Cookie" in any case. An empty value is reported as null, the
        // same as no header.
        String cookie = this.headers.get("Cookie");
        if (cookie == null || cookie.isEmpty()) return null;
        return cookie;
    }

    public String getSessionId() {
        String cookieStr;
        if ((cookieStr = this.getCookie()) == null) {
            return null;
        }
        // For example, "lang=en; sessionId=ab12" gives "ab12". The first pair named exactly
        // "sessionId" wins. A pair with no "=" or more than one, such as "sessionId=a=b", splits
        // into other than two parts and is skipped.
        String[] parts = cookieStr.split(";");
        for(String part : parts){
            String pair = part.trim();
            String[] keyValue = pair.split("=");
            if(keyValue.length == 2) {
                if(keyValue[0].equals("sessionId")) {
                    return keyValue[1].trim();
                }
            }
        }
        return null;
    }

    /**
     * This always returns true, so the senders close the channel only when the response header map
     * holds a "connection" value other than "keep-alive".
     */
    public boolean isKeepAlive() {
        return true;
    }

}
