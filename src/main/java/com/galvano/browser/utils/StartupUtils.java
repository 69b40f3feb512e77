package com.galvano.browser.utils;

import android.app.Application;

import com.galvano.browser.data_manage.DataManager;
import com.galvano.browser.update.UasCacheCleaner;

public class StartupUtils {
    /**
     * The main process's start hook, run by KApplication once the engine is attached: starts the
     * data pipeline (data.db, search engines, quick access, recommendations, updates) and
     * registers the "uas" cache cleaner with the update check.
     */
    public static void init(Application application) {
        DataManager.getInstance().init(application);
        UasCacheCleaner.clearUas();
    }
}
