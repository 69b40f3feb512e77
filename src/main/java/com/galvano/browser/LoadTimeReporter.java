/*
 * Turns a page URL and its load time into a stats event keyed by the URL's host. The event goes
 * through StatsReporter as an ordinary, sampled event.
 */
package com.galvano.browser;

import android.net.Uri;

import java.util.HashMap;

/**
 * Reports how long pages take to load, by host, to the stats pipeline.
 */
public class LoadTimeReporter {
    private static final LoadTimeReporter instance = new LoadTimeReporter();

    public static LoadTimeReporter getInstance() {
        return instance;
    }

    public void record(String url, long millis) {
        String host = url != null ? Uri.parse(url).getHost() : null;
        // A null URL, or one with no host such as about:blank, reports nothing.
        if (host == null) {
            return;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("host", host);
        params.put("load_time", String.valueOf(millis));
        StatsReporter.report("xpbrowser_load_time", params);
    }
}
