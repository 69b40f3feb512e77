package com.galvano.browser.task;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

/**
 * Numbered work queues. Queue 0 is the UI thread; queues 1 to 3 each run on their own
 * HandlerThread, so the work of one queue runs in posting order. A queue is created on first use,
 * so posting before init() works too.
 */
public class TaskExecutor {
    private static final int QUEUE_COUNT = 4;

    /** The queue the single-argument forms use. */
    private static final int BACKGROUND = 1;

    private static final Handler[] handlers = new Handler[QUEUE_COUNT];

    protected TaskExecutor() {
    }

    public static synchronized void init() {
        for (int i = 0; i < QUEUE_COUNT; i++) {
            getExecutor(i);
        }
    }

    /**
     * Quits the background threads; work still queued on them is dropped. The UI queue stays.
     */
    public static synchronized void shutdown() {
        for (int i = 1; i < QUEUE_COUNT; i++) {
            if (handlers[i] != null) {
                handlers[i].getLooper().quit();
                handlers[i] = null;
            }
        }
    }

    public static synchronized Handler getExecutor(int queue) {
        if (handlers[queue] == null) {
            if (queue == 0) {
                handlers[queue] = new Handler(Looper.getMainLooper());
            } else {
                HandlerThread thread = new HandlerThread("TaskExecutor-" + queue,
                        Process.THREAD_PRIORITY_BACKGROUND);
                thread.start();
                handlers[queue] = new Handler(thread.getLooper());
            }
        }
        return handlers[queue];
    }

    public static Handler forThread(int queue) {
        return getExecutor(queue);
    }

    public static void post(int queue, Runnable task) {
        getExecutor(queue).post(task);
    }

    public static void postDelayed(int queue, Runnable task, long delayMillis) {
        getExecutor(queue).postDelayed(task, delayMillis);
    }

    public static void execute(int queue, Runnable task) {
        post(queue, task);
    }

    public static void runOnThread(int queue, Runnable task) {
        post(queue, task);
    }

    public static void post(Runnable task) {
        post(BACKGROUND, task);
    }

    public static void execute(Runnable task) {
        post(BACKGROUND, task);
    }
}
