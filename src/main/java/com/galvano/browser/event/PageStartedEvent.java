/*
 * Holds the web view and the URL of a page that has started loading, both fixed at construction.
 */
package com.galvano.browser.event;

import android.webkit.WebView;

public class PageStartedEvent {
    private final WebView view;
    private final String url;

    public PageStartedEvent(WebView view, String url) {
        this.view = view;
        this.url = url;
    }
}
