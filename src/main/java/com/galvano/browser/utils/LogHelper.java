/*
 * Logs a message at error level, tagged with this class's name, when an object is null.
 */
package com.galvano.browser.utils;

import android.util.Log;

public final class LogHelper {
    private static final String TAG = LogHelper.class.getCanonicalName();

    public static void logIfNull(Object obj, String message) {
        if (obj == null) {
            Log.e(TAG, message);
        }
    }
}
