package com.galvano.browser.data_manage.manager;

import android.os.Looper;
import android.os.Message;

import com.galvano.browser.EngineController;
import com.galvano.browser.home.data.HomeData;
import com.galvano.browser.task.TaskExecutor;

/**
 * Base of the data managers and providers: their work runs in order on the data thread, the
 * looper of TaskExecutor queue 2 (at once when posted there, so a write posted by a task is done
 * before the reads that follow it in that task), and their results go to the engine as messages.
 */
public class BaseDataManager {
    private static final int DATA_THREAD = 2;

    public void post(Runnable task) {
        if (Looper.myLooper() == TaskExecutor.getExecutor(DATA_THREAD).getLooper()) {
            task.run();
            return;
        }
        TaskExecutor.post(DATA_THREAD, task);
    }

    public void post(Runnable task, long delayMillis) {
        TaskExecutor.postDelayed(DATA_THREAD, task, delayMillis);
    }

    /**
     * Throws AssertionError when called off the data thread.
     */
    protected void checkThread() {
        if (TaskExecutor.getExecutor(DATA_THREAD).getLooper().getThread() != Thread.currentThread()) {
            throw new AssertionError();
        }
    }

    /**
     * Hands the data to EngineController, which handles the message on the UI thread.
     */
    protected void sendEvent(int what, HomeData data) {
        Message message = Message.obtain();
        message.what = what;
        message.obj = data;
        EngineController.getInstance().sendEngineMessage(message);
    }
}
