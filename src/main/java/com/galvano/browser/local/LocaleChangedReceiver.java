/*
 * Logs a marker line when the broadcast arrives, then hands a Runnable to TaskExecutor.runOnThread
 * with the argument 2, and that Runnable logs the same line again wherever TaskExecutor runs it.
 */
package com.galvano.browser.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galvano.browser.thread.TaskExecutor;
import com.galvano.browser.utils.BrowserLogger;

public class LocaleChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        logLocaleChange(context, intent);
    }

    private void logLocaleChange(Context context, Intent intent) {
        BrowserLogger.info("LocaleChangedReceiver", "run------------------------------");
        TaskExecutor.runOnThread(2, new Runnable() {
            @Override
            public void run() {
                BrowserLogger.info("LocaleChangedReceiver", "run------------------------------");
            }
        });
    }

}
