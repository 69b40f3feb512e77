package com.galvano.browser.utils;

import android.app.Application;

import com.dralelix.xpagent.DefaultAgentConfig;
import com.dralelix.xpagent.XPAgent;
import com.galvano.browser.data_manage.DataManager;

public class StartupUtils {
    /**
     * The main process's start hook, run by KApplication once the engine is attached: starts the
     * usage statistics, so events reported from here on reach the stats server, then the data
     * pipeline (data.db, search engines, quick access, recommendations, updates).
     */
    public static void init(Application application) {
        XPAgent.init(new DefaultAgentConfig(application));
        DataManager.getInstance().init(application);
    }
}
