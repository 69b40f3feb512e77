package com.galvano.browser.utils;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.provider.MediaStore;
import android.util.Patterns;
import android.webkit.URLUtil;

import com.galvano.browser.content.widget.url.UrlFormatter;
import com.galvano.browser.entity.WebAddress;

import java.util.ArrayList;
import java.util.List;

/**
 * The URL formatter under the name the history, bookmark and intent code uses (fixUrl and
 * normalizeUrl are content.widget.url.UrlFormatter's), plus reading the URL an intent carries.
 */
public class UrlUtils2 extends UrlFormatter {

    public static String normalize(String url) {
        return normalizeUrl(url);
    }

    /**
     * The search-history entry for a visited URL: its normalized form without a leading "http://"
     * and without one trailing '/', as a user would type it.
     */
    public static String normalizeKey(String url) {
        String key = normalizeUrl(url);
        if (key == null) {
            return null;
        }
        if (key.startsWith("http://")) {
            key = key.substring(7);
        }
        if (key.endsWith("/")) {
            key = key.substring(0, key.length() - 1);
        }
        return key;
    }

    /**
     * 0 for plain text, 1 for a web address (http, https or a bare host), 2 for a URL with any
     * other scheme.
     */
    public static int getUrlType(String url) {
        if (url == null || url.trim().length() == 0) {
            return 0;
        }
        String text = url.trim();
        if (URLUtil.isNetworkUrl(text) || Patterns.WEB_URL.matcher(text).matches()) {
            return 1;
        }
        return looksLikeUrl(text) ? 2 : 0;
    }

    /**
     * The first URL parseIntent finds, or null when the intent carries none.
     */
    public static WebAddress getUrlFromIntent(ContentResolver resolver, Intent intent) {
        List<WebAddress> addresses = parseIntent(resolver, intent);
        return addresses.isEmpty() ? null : addresses.get(0);
    }

    /**
     * The URLs an intent asks to open: its data (VIEW and shortcut intents), or for the search
     * actions the query as a URL. A content: URL gets "?" and its MIME type appended so the web
     * view knows how to show it. Empty when there is none.
     */
    public static List<WebAddress> parseIntent(ContentResolver resolver, Intent intent) {
        List<WebAddress> addresses = new ArrayList<WebAddress>();
        if (intent == null) {
            return addresses;
        }
        String action = intent.getAction();
        String url = null;
        if (intent.getData() != null) {
            url = intent.getDataString();
            if (url != null && url.startsWith("content:") && resolver != null) {
                String mimeType = intent.resolveType(resolver);
                if (mimeType != null) {
                    url += "?" + mimeType;
                }
            }
        } else if (Intent.ACTION_SEARCH.equals(action) || Intent.ACTION_WEB_SEARCH.equals(action)
                || MediaStore.INTENT_ACTION_MEDIA_SEARCH.equals(action)) {
            url = intent.getStringExtra(SearchManager.QUERY);
        }
        if (url != null && url.trim().length() > 0) {
            addresses.add(new WebAddress(url));
        }
        return addresses;
    }
}
