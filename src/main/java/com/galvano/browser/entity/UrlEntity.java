package com.galvano.browser.entity;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebSettings;

import com.galvano.browser.content.widget.url.UrlFormatter;
import com.galvano.browser.env.TabEnvironment;
import com.galvano.browser.model.impl.GridItem;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

/**
 * A URL to open: rawUrl as given, url as fixed for loading (UrlFormatter.fixUrl). WebAddress and
 * EntityStore are this class under the names their callers use. The class also keeps the entities
 * opened this session (see EntityStore) for the address-bar suggestions, and the engine's default
 * user agent.
 */
public class UrlEntity {

    public String url;
    public String rawUrl;
    public String extraData;

    private static final ArrayList<String> entities = new ArrayList<String>();
    private static String userAgent;

    public UrlEntity(String url) {
        this.rawUrl = url;
        this.url = UrlFormatter.fixUrl(url);
    }

    public String getUrl() {
        return url;
    }

    public boolean isEmptyUrl() {
        return TextUtils.isEmpty(url);
    }

    public static String normalizeUrl(String url) {
        return UrlFormatter.normalizeUrl(url);
    }

    public static String normalize(String url) {
        return UrlFormatter.normalizeUrl(url);
    }

    /**
     * A link that only forwards: one of its query values is itself an http or https URL
     * ("/url?q=https://...").
     */
    public static boolean isRedirectUrl(String url) {
        if (url == null) {
            return false;
        }
        try {
            Uri uri = Uri.parse(url);
            if (uri.isOpaque()) {
                return false;
            }
            for (String name : uri.getQueryParameterNames()) {
                String value = uri.getQueryParameter(name);
                if (value != null && (value.startsWith("http://") || value.startsWith("https://"))) {
                    return true;
                }
            }
        } catch (RuntimeException e) {
            return false;
        }
        return false;
    }

    /**
     * A search results page ("/search" with a query), whose result links the prefetch script may
     * load ahead.
     */
    public static boolean isPrefetchable(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String path = uri.getPath();
        return ("http".equals(scheme) || "https".equals(scheme)) && path != null
                && (path.equals("/search") || path.equals("/search/"))
                && !TextUtils.isEmpty(uri.getQuery());
    }

    /**
     * The web engine's default user agent, read once; "" before TabEnvironment is set up.
     */
    public static synchronized String getUserAgent() {
        if (userAgent == null) {
            Context context = TabEnvironment.getContext();
            if (context == null) {
                return "";
            }
            userAgent = WebSettings.getDefaultUserAgent(context);
        }
        return userAgent;
    }

    /**
     * Forgets the session's entities and the cached user agent.
     */
    public static synchronized void reset() {
        entities.clear();
        userAgent = null;
    }

    static synchronized void addEntity(String url) {
        if (UrlFormatter.getDomain(url) != null && !entities.contains(url)) {
            entities.add(url);
        }
    }

    /**
     * The session's entities matching the typed text (lower case), as type 1 grid items titled by
     * their domain, in the order they were first opened. Rank 1: the domain starts with the text;
     * 2: the URL does; 3: the domain contains it.
     */
    public static synchronized Vector<GridItem> findMatches(String text) {
        Vector<GridItem> matches = new Vector<GridItem>();
        if (TextUtils.isEmpty(text)) {
            return matches;
        }
        for (int i = 0; i < entities.size(); i++) {
            String url = entities.get(i);
            String domain = UrlFormatter.getDomain(url);
            int rank;
            if (domain.startsWith(text)) {
                rank = 1;
            } else if (url.toLowerCase(Locale.ENGLISH).startsWith(text)) {
                rank = 2;
            } else if (domain.contains(text)) {
                rank = 3;
            } else {
                continue;
            }
            matches.add(new GridItem(domain, url, domain, 1, 0, 0L, 0L, i, null, rank));
        }
        return matches;
    }
}
