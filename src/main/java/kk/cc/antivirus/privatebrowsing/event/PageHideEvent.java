package kk.cc.antivirus.privatebrowsing.event;

import android.webkit.WebView;

import antivirus.privatebrowsing.adblock.AdblockState;

/**
 * Posted when a page's ad elements are to be hidden; count is the number already hidden by the
 * page's own rules.
 */
public class PageHideEvent {
    private final String url;
    private final int count;
    private final WebView view;
    private final AdblockState state;

    public PageHideEvent(String url, int count, WebView view, AdblockState state) {
        this.url = url;
        this.count = count;
        this.view = view;
        this.state = state;
    }

    public String getUrl() {
        return url;
    }

    public int getCount() {
        return count;
    }

    public WebView getView() {
        return view;
    }

    public AdblockState getState() {
        return state;
    }
}
