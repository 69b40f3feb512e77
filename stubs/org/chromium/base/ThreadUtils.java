// Stand-in for Chromium's base library org.chromium.base.ThreadUtils (not served here): the UI
// thread is the main Looper's thread. Only the members this program calls.
package org.chromium.base;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class ThreadUtils {
    private static final Object sLock = new Object();
    private static Handler sUiThreadHandler;

    private static Handler getUiThreadHandler() {
        synchronized (sLock) {
            if (sUiThreadHandler == null || sUiThreadHandler.getLooper() != Looper.getMainLooper()) {
                sUiThreadHandler = new Handler(Looper.getMainLooper());
            }
            return sUiThreadHandler;
        }
    }

    public static Looper getUiThreadLooper() {
        return getUiThreadHandler().getLooper();
    }

    public static boolean runningOnUiThread() {
        return getUiThreadLooper() == Looper.myLooper();
    }

    /** Runs r at once when called on the UI thread, otherwise posts it there. */
    public static void runOnUiThread(Runnable r) {
        if (runningOnUiThread()) {
            r.run();
        } else {
            getUiThreadHandler().post(r);
        }
    }

    /** Runs r on the UI thread and returns only after it has finished. */
    public static void runOnUiThreadBlocking(Runnable r) {
        if (runningOnUiThread()) {
            r.run();
            return;
        }
        FutureTask<Void> task = new FutureTask<Void>(r, null);
        getUiThreadHandler().post(task);
        try {
            task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted waiting for the UI thread", e);
        } catch (ExecutionException e) {
            throw new RuntimeException("Exception on the UI thread", e.getCause());
        }
    }

    public static void postOnUiThread(Runnable r) {
        getUiThreadHandler().post(r);
    }

    public static void postOnUiThreadDelayed(Runnable r, long delayMillis) {
        getUiThreadHandler().postDelayed(r, delayMillis);
    }

    /** Drops everything posted through this class that has not run yet. */
    public static void removeCallbacksAndMessages() {
        getUiThreadHandler().removeCallbacksAndMessages(null);
    }
}
