package com.galvano.browser.data_manage;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.galvano.browser.task.TaskExecutor;

import org.robolectric.RuntimeEnvironment;

/** Waits for the data pipeline KApplication started, and points its server settings at a test server. */
public final class Pipeline {
    private Pipeline() {
    }

    /** Runs the data thread's queue, the update requests' queue and the main looper until idle. */
    public static void settle() {
        for (int i = 0; i < 4; i++) {
            shadowOf(TaskExecutor.getExecutor(2).getLooper()).idle();
            shadowOf(TaskExecutor.getExecutor(3).getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Sets a manifest meta-data value as the program reads it. */
    public static void setMetaData(String name, String value) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putString(name, value);
    }
}
