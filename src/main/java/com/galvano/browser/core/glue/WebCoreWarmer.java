package com.galvano.browser.core.glue;

import com.galvano.browser.NetworkPrefetcher;

/**
 * Warms the network cache once the main screen is up; the work is NetworkPrefetcher's.
 */
public class WebCoreWarmer {
    private static final WebCoreWarmer instance = new WebCoreWarmer();

    public static WebCoreWarmer getInstance() {
        return instance;
    }

    public void start() {
        NetworkPrefetcher.start();
    }
}
