package com.galvano.browser.thread;

/**
 * The same queues as com.galvano.browser.task.TaskExecutor, under this package's name.
 */
public class TaskExecutor extends com.galvano.browser.task.TaskExecutor {
}
