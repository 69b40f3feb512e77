package com.galvano.browser.utils;

import android.app.Application;

public class StartupUtils {
    /**
     * The main process's start hook, run by KApplication once the engine is attached; nothing
     * needs starting here yet.
     */
    public static void init(Application application) {
    }
}
