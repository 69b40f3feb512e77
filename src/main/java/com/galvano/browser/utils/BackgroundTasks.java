package com.galvano.browser.utils;

import com.galvano.browser.task.TaskExecutor;

/**
 * TaskExecutor under another name; post(Runnable) runs on its background queue.
 */
public class BackgroundTasks extends TaskExecutor {
}
