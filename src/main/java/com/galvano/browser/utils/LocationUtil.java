package com.galvano.browser.utils;

import android.content.Context;

public class LocationUtil {
    private static LocationUtil instance;

    public static synchronized LocationUtil getInstance() {
        if (instance == null) {
            instance = new LocationUtil();
        }
        return instance;
    }

    /**
     * Pages get the location through the WebView's geolocation prompts, so there is nothing to
     * set up here; context may be null.
     */
    public void init(Context context) {
    }
}
