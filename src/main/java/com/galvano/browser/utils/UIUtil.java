package com.galvano.browser.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galvano.browser.task.TaskExecutor;

public class UIUtil {
    /**
     * The handler of TaskExecutor queue 0; work posted through runOnUiThread can be removed from it.
     */
    public static Handler getUiHandler() {
        return TaskExecutor.getExecutor(0);
    }

    /**
     * Runs at once when called on the UI thread, otherwise posts to it.
     */
    public static void runOnUiThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            getUiHandler().post(task);
        }
    }

    /**
     * Rounds to the nearest pixel.
     */
    public static int dipToPx(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
