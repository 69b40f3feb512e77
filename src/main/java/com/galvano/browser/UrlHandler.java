package com.galvano.browser;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.galvano.browser.utils.AppUtils;

/**
 * Links that belong to the app store rather than to a page.
 */
public class UrlHandler {

    /**
     * An app page on the store's web site, such as https://play.google.com/store/apps/details?id=x.
     */
    public static boolean isPlayStoreUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        return "play.google.com".equals(uri.getHost()) && uri.getPath() != null
                && uri.getPath().startsWith("/store/apps/details")
                && !TextUtils.isEmpty(uri.getQueryParameter("id"));
    }

    public static boolean isMarketUrl(String url) {
        return url != null && url.startsWith("market://");
    }

    /**
     * Opens the app page in the store app. Without the store app nothing is opened and false lets
     * the page load the web site instead.
     */
    public static boolean openInGooglePlay(Context context, String url) {
        if (!AppUtils.isGooglePlayAvailable(context)) {
            return false;
        }
        AppUtils.openApp(context, "market://details?id=" + Uri.parse(url).getQueryParameter("id"), false);
        return true;
    }
}
