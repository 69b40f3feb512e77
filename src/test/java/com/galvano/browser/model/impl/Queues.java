package com.galvano.browser.model.impl;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galvano.browser.model.impl.manager.DatabaseManager;
import com.galvano.browser.task.TaskExecutor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Waits for the data work the program queues (TaskExecutor's background queues, the database
 * executor) and then for what it posts back to the main looper, a few rounds for chained work.
 */
public final class Queues {

    public static void settle() {
        for (int round = 0; round < 3; round++) {
            await(TaskExecutor.getExecutor(1)::post);
            await(TaskExecutor.getExecutor(2)::post);
            await(DatabaseManager.serialExecutor);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void await(Executor queue) {
        CountDownLatch done = new CountDownLatch(1);
        queue.execute(done::countDown);
        try {
            if (!done.await(10, TimeUnit.SECONDS)) {
                throw new AssertionError("queue did not drain");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
