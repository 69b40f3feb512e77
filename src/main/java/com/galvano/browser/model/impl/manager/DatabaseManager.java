/*
 * Gives lazily created bookmark and history models over content providers, plus one shared
 * pipeline that runs database work in the background one task at a time. SerialExecutor keeps
 * submitted runnables in a deque and passes them to a single-thread ThreadPoolExecutor. Each
 * wrapped runnable calls scheduleNext when it ends, so the next task is handed over only after the
 * previous one finishes. Entries in advancedTasks are polled before plain runnables. All executors
 * are static, so every DatabaseManager instance shares the same queue and worker thread.
 */
package com.galvano.browser.model.impl.manager;

import android.os.AsyncTask;

import com.galvano.browser.EngineController;
import com.galvano.browser.model.IBookmark;
import com.galvano.browser.model.IHistory;
import com.galvano.browser.model.IManager;
import com.galvano.browser.model.impl.ProviderBookmarkModel;
import com.galvano.browser.model.impl.ProviderHistoryModel;
import com.galvano.browser.utils.BrowserLogger;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseManager implements IManager {

    /**
     * Names threads "DatabaseTask #1", "DatabaseTask #2" and so on from a shared counter, and
     * gives them minimum priority so database work yields to the UI thread.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "DatabaseTask #" + counter.getAndIncrement());
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        }
    };
    /**
     * With one worker thread, anything submitted while it is busy waits here. Once 10 tasks are
     * waiting, ThreadPoolExecutor's default policy rejects the next one by throwing
     * RejectedExecutionException.
     */
    private static final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>(10);
    private static final Executor executor = new ThreadPoolExecutor(1, 1, 1L, TimeUnit.SECONDS,
            taskQueue, threadFactory);

    /**
     * Static, so all callers in the process feed the same serial chain.
     */
    public static final SerialExecutor serialExecutor = new SerialExecutor();

    /**
     * serialExecutor under the name the most-visited list uses.
     */
    public static final SerialExecutor DB_EXECUTOR = serialExecutor;

    private IBookmark bookmarks;

    /**
     * Built from the application context on the first call and reused after that.
     */
    public IBookmark getBookmarks() {
        if (bookmarks == null) {
            bookmarks = new ProviderBookmarkModel(EngineController.getAppContext());
        }
        return bookmarks;
    }

    private IHistory history;

    public IHistory getHistory() {
        if (history == null) {
            history = new ProviderHistoryModel(EngineController.getAppContext());
        }
        return history;
    }

    /**
     * Both lifecycle hooks do no work and always report 0.
     */
    public int initialize() {
        return 0;
    }

    @Override
    public int start() {
        return 0;
    }

    public static class SerialExecutor implements Executor {
        /**
         * tasks holds wrapped runnables that have not started yet. active is the one last handed
         * to the executor, and it is null when the chain is idle.
         */
        final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
        final ArrayDeque<QueuedTask> advancedTasks = new ArrayDeque<QueuedTask>(100);
        Runnable active;

        /**
         * Wraps r so that an Exception is printed instead of breaking the chain. The wrapper's
         * finally step then starts the next queued task.
         */
        public synchronized void execute(final Runnable r) {
            tasks.offer(new Runnable() {
                public void run() {
                    try {
                        r.run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Runs in finally so that the queue still advances after a task throws.
                        scheduleNext();
                    }
                }
            });
            BrowserLogger.debug("DatabaseManager", "offer, DB Thread tasks size:" + tasks.size());
            // A chain is started here only when nothing is active. Otherwise the running wrapper's
            // finally step will pick up this task.
            if (active == null) {
                scheduleNext();
            }
        }

        // Queued AsyncTasks run before plain runnables
        protected synchronized void scheduleNext() {

            QueuedTask task = advancedTasks.poll();
            if (task != null) {
                BrowserLogger.debug("DatabaseManager", "execute advanced task");
                task.task.executeOnExecutor(executor, task.params);
            } else if ((active = tasks.poll()) != null) {
                BrowserLogger.debug("DatabaseManager", "schedule, DB Thread tasks size:" + tasks.size());
                executor.execute(active);
            }
        }
    }

    /**
     * Pairs an AsyncTask with the Boolean arguments passed to executeOnExecutor when it is
     * scheduled.
     */
    private static class QueuedTask {
        Boolean[] params;
        AsyncTask<Boolean, Integer, String> task;
    }
}
