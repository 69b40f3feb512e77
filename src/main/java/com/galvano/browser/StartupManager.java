package com.galvano.browser;

import android.content.Context;

import com.galvano.browser.model.impl.manager.UserAgentManager;
import com.galvano.browser.task.TaskExecutor;
import com.galvano.browser.update.UasCacheCleaner;

/**
 * The engine's work at process start, and the work left until the main screen is up.
 */
public class StartupManager {
    /**
     * Nothing here needs the context yet.
     */
    public StartupManager(Context context) {
    }

    /**
     * Registers the cleaner of the per-site user agent cache with the updater.
     */
    public void start() {
        UasCacheCleaner.clearUas();
    }

    /**
     * Loads the per-site user agent rules in the background, so the first page needs no wait.
     */
    public void scheduleLateTasks() {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                UserAgentManager.getInstance().reloadHostRules();
            }
        });
    }
}
