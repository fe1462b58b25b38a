/*
 * A process-wide holder reached through the static playSM instance. It owns one HttpServer and one
 * HttpsServer, created when the class loads. It keeps running flags for each server that callers
 * set; nothing here starts or checks the servers. It also stores the application Context.
 */
package com.ixrivex.space.service;

import android.content.Context;

import com.ixrivex.space.httpserver.HttpServer;
import com.ixrivex.space.httpserver.HttpsServer;

public class SM {
    public static SM playSM = new SM();
    private boolean isInited = false;
    private boolean httpRunning;
    private boolean httpsRunning;
    private HttpServer httpServer = new HttpServer();
    private HttpsServer httpsServer = new HttpsServer();
    private Context context;

    private SM() {
        
    }

    public boolean isHttpRunning() {
        return httpRunning;
    }

    public void setHttpRunning(boolean httpRunning) {
        this.httpRunning = httpRunning;
    }

    public boolean isHttpsRunning() {
        return httpsRunning;
    }

    public void setHttpsRunning(boolean httpsRunning) {
        this.httpsRunning = httpsRunning;
    }

    /**
     * Only the first call stores the context, and later calls are ignored. getContext returns null
     * until Init has run.
     */
    public void Init(Context context) {
        if (!isInited) {
            this.isInited = true;
            this.context = context;
        }
    }

    public HttpServer getHttpServer() {
        return httpServer;
    }

    public HttpsServer getHttpsServer() {
        return httpsServer;
    }

    public Context getContext() {
        return context;
    }
}
