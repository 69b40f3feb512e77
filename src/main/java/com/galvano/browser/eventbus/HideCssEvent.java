package com.galvano.browser.eventbus;

import android.webkit.WebView;

import java.util.List;

/**
 * Asks the ad blocker to hide the elements matching these selectors on the page.
 */
public class HideCssEvent {
    private final String url;
    private final WebView view;
    private final List<String> selectors;

    public HideCssEvent(String url, WebView view, List<String> selectors) {
        this.url = url;
        this.view = view;
        this.selectors = selectors;
    }

    public String getUrl() {
        return url;
    }

    public WebView getView() {
        return view;
    }

    public List<String> getSelectors() {
        return selectors;
    }
}
