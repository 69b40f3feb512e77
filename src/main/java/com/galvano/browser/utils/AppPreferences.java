package com.galvano.browser.utils;

import android.content.Context;

/**
 * The app preferences under the name MainController uses; see android.preferences.AppPreferences.
 * Both read and write the same file.
 */
public class AppPreferences extends com.galvano.browser.android.preferences.AppPreferences {
    private static AppPreferences instance = null;

    private AppPreferences(Context context) {
        super(context);
    }

    public static synchronized AppPreferences get(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context);
        }
        return instance;
    }
}
