package com.galvano.browser.event;

import android.webkit.WebView;

import antivirus.privatebrowsing.adblock.AdblockState;

/**
 * Posted when a finished page has no custom hiding rule of its own.
 */
public class AdblockCheckEvent {
    private final WebView view;
    private final String url;
    private final AdblockState state;

    public AdblockCheckEvent(WebView view, String url, AdblockState state) {
        this.view = view;
        this.url = url;
        this.state = state;
    }

    public WebView getView() {
        return view;
    }

    public String getUrl() {
        return url;
    }

    public AdblockState getState() {
        return state;
    }
}
