package com.galvano.browser.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Intents that start other apps: the store, an installed app, a link.
 */
public class AppUtils {
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";
    private static final String MARKET_PREFIX = "market://";

    public static boolean isGooglePlayAvailable(Context context) {
        return ClipboardUtils.isPackageInstalled(context, PLAY_STORE_PACKAGE);
    }

    /**
     * Starts the app's launcher activity; an app that is not installed is shown in the store
     * (the downloader prompt asks this only when the app is missing).
     */
    public static void launchApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            openApp(context, MARKET_PREFIX + "details?id=" + packageName, false);
        }
    }

    public static void openInStore(Activity activity, String packageName, boolean fallbackToWeb) {
        openApp(activity, MARKET_PREFIX + "details?id=" + packageName, fallbackToWeb);
    }

    /**
     * Opens a store link in the store app when it is installed. Where nothing takes the link, a
     * market:// link is opened as its play.google.com page if fallbackToWeb is set, and dropped
     * otherwise.
     */
    public static void openApp(Context context, String url, boolean fallbackToWeb) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (isGooglePlayAvailable(context)) {
            intent.setPackage(PLAY_STORE_PACKAGE);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (fallbackToWeb && url.startsWith(MARKET_PREFIX)) {
                openLink(context, "https://play.google.com/store/apps/" + url.substring(MARKET_PREFIX.length()));
            }
        }
    }

    /**
     * Hands the link to whichever app takes it; nothing happens when none does.
     */
    public static void openLink(Context context, String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("AppUtils", "no app for " + link);
        }
    }

    /**
     * AppUtils keeps nothing between calls, so there is nothing to release.
     */
    public static void release() {
    }
}
