package com.dralelix.support.base;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.galvano.browser.utils.BrowserLogger;

/**
 * Where and how reports are sent. The stats server's address is the application's
 * "stats_server_url" meta-data.
 */
public class RequestConfig {

    private boolean debug;

    private String serverUrl;

    public void init(Boolean debug, Context context) {
        this.debug = debug != null && debug;
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            serverUrl = metaData == null ? null : metaData.getString("stats_server_url");
        } catch (PackageManager.NameNotFoundException e) {
            BrowserLogger.warn("KSupportClient", e.toString());
        }
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * Null when the application names no stats server.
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
