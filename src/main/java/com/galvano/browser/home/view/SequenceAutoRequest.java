package com.galvano.browser.home.view;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests the home page holds back while it is shown; they run, in order, once the page is left.
 */
public class SequenceAutoRequest {
    private final List<Runnable> waitingTasks = new ArrayList<Runnable>();

    /**
     * With start, runs and forgets the waiting requests; otherwise keeps them waiting.
     */
    public void startWaitingTasks(boolean start) {
        if (!start) {
            return;
        }
        List<Runnable> tasks;
        synchronized (waitingTasks) {
            tasks = new ArrayList<Runnable>(waitingTasks);
            waitingTasks.clear();
        }
        for (Runnable task : tasks) {
            task.run();
        }
    }
}
