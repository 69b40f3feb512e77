package com.galvano.browser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Robolectric's WebView as the engine behaves where the program relies on it: a javascript: URL
 * runs in the page (kept in scripts) instead of becoming the page's URL, every other load is a
 * new history entry, canGoBackOrForward answers from that history, getTitle gives the title the
 * page received, a long press goes to the view's long-click listener and stops are counted; a
 * file chooser's result gives the picked file.
 */
@Implements(WebView.class)
public class EngineWebViewShadow extends ShadowWebView {
    public final List<String> scripts = new ArrayList<>();
    public int stops;
    final Map<String, String> titles = new HashMap<>();
    @RealObject
    private WebView page;

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        if (url != null && url.startsWith("javascript:")) {
            scripts.add(url);
            return;
        }
        super.loadUrl(url, headers);
        pushEntryToHistory(url);
    }

    @Implementation
    protected boolean canGoBackOrForward(int steps) {
        WebBackForwardList list = copyBackForwardList();
        int index = list.getCurrentIndex() + steps;
        return index >= 0 && index < list.getSize();
    }

    @Implementation
    @Override
    protected String getTitle() {
        String url = getUrl();
        return titles.containsKey(url) ? titles.get(url) : url;
    }

    @Implementation(methodName = "performLongClick")
    protected boolean pressLong() {
        return Shadow.directlyOn(page, View.class, "performLongClick");
    }

    @Implementation
    protected void stopLoading() {
        stops++;
    }

    /** The engine's reading of a file chooser's result: the picked file, or null when none was picked. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class FileChooserResult {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null
                    ? new Uri[]{data.getData()} : null;
        }
    }
}
