package com.dralelix.support.base;

import android.content.Context;

import com.galvano.browser.env.AppEnvUtils;

/**
 * Where and how reports are sent. The stats server's address is the application's
 * "stats_server_url" meta-data.
 */
public class RequestConfig {

    private boolean debug;

    private String serverUrl;

    public void init(Boolean debug, Context context) {
        this.debug = debug != null && debug;
        serverUrl = AppEnvUtils.getMetaData(context, "stats_server_url");
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * Empty when the application names no stats server.
     */
    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * Connect and read timeout of a request, in ms.
     */
    public int getTimeout() {
        return 15000;
    }
}
