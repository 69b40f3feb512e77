package com.galvano.browser;

import android.content.Context;

/**
 * The application context under the name UasCacheCleaner uses; see KApplication.
 */
public class BrowserApp {

    public static Context getAppContext() {
        return KApplication.getInstance();
    }
}
