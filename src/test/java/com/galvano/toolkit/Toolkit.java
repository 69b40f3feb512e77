package com.galvano.toolkit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.galvano.browser.task.TaskExecutor;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Starts ToolkitActivity from the Intent its own launcher builds for a host activity. */
final class Toolkit {

    static <T extends Activity> T host(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    static ActivityController<ToolkitActivity> start(int requestCode, int layout) {
        return start(host(Activity.class), requestCode, layout);
    }

    /** Launched as MainController launches it; started from the Intent the host handed on. */
    static ActivityController<ToolkitActivity> start(Activity host, int requestCode, int layout) {
        ToolkitActivity.launchForResult(host, requestCode, layout);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ToolkitActivity.class, intent).setup();
    }

    /**
     * Waits until the given TaskExecutor queue has run what is posted, and what that posts in
     * turn (DataManager's start posts its loads from a posted task), then idles the main looper.
     */
    static void drain(int queue) {
        for (int round = 0; round < 3; round++) {
            CountDownLatch done = new CountDownLatch(1);
            TaskExecutor.post(queue, done::countDown);
            try {
                done.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
