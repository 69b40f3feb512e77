package com.galvano.browser.utils;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.galvano.browser.content.widget.url.UrlFormatter;

import java.util.Locale;

/**
 * Which URLs a page may navigate to, and which loaded resources are offered for download.
 */
public class UrlPolicy {

    /**
     * True when the navigation is dropped: an empty URL, or a javascript: URL, which runs in its
     * page and cannot be opened anywhere else.
     */
    public static boolean shouldIntercept(String url, String pageUrl, String userAgent) {
        if (TextUtils.isEmpty(url)) {
            return true;
        }
        return url.trim().toLowerCase(Locale.ENGLISH).startsWith("javascript:");
    }

    /**
     * True when url may be opened from pageUrl.
     */
    public static boolean check(Context context, String url, String pageUrl) {
        return !shouldIntercept(url, pageUrl, null);
    }

    /**
     * Same host, ignoring case and a leading "www."; false when either has none.
     */
    public static boolean isSameHost(String url1, String url2) {
        String host1 = UrlFormatter.getDomain(url1);
        return host1 != null && host1.equals(UrlFormatter.getDomain(url2));
    }

    /**
     * A resource is looked at as a possible download when it is an http or https URL other than
     * the page itself.
     */
    public static boolean shouldSniff(Context context, String url, String pageUrl) {
        return URLUtil.isNetworkUrl(url) && !url.equals(pageUrl);
    }

    public static boolean isVideoType(String url, String mimeType) {
        return mimeType != null && mimeType.toLowerCase(Locale.ENGLISH).startsWith("video/");
    }
}
