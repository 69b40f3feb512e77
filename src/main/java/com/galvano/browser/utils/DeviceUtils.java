package com.galvano.browser.utils;

import android.content.res.Resources;

public class DeviceUtils {
    /**
     * A tablet is a device whose shorter screen side is at least 600 dp.
     */
    public static boolean isTablet() {
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Pages run in the system WebView, whose engine comes from WebKit.
     */
    public static boolean isNonWebkitCore() {
        return false;
    }

    /**
     * New windows a page opens go through the WebView's own window request on every device, so
     * no link is taken over from onCreateWindow.
     */
    public static boolean isLinkInterceptEnabled() {
        return false;
    }

    /**
     * The search notification uses its black layout on every device.
     */
    public static boolean isTransparentTheme() {
        return false;
    }
}
