package com.galvano.browser.data_manage.manager;

import com.galvano.browser.task.TaskExecutor;

/**
 * Runs update requests off the data thread, one after another on TaskExecutor queue 3, since each
 * blocks on the network.
 */
public class RequestDispatcher {

    public static void dispatch(Runnable request) {
        TaskExecutor.execute(3, request);
    }
}
