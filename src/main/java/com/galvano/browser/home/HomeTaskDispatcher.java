package com.galvano.browser.home;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

/**
 * Runs home data work in order on its own thread. Work is posted under a key (the data type), and
 * new work may replace the work still waiting under the same key.
 */
public class HomeTaskDispatcher {
    private static Handler handler;

    private static synchronized Handler getHandler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("HomeTaskDispatcher");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    /**
     * With replacePending, waiting work under the same key is dropped first.
     */
    public static void post(String key, Runnable task, boolean replacePending) {
        Handler h = getHandler();
        if (replacePending) {
            h.removeCallbacksAndMessages(key);
        }
        h.postAtTime(task, key, SystemClock.uptimeMillis());
    }
}
