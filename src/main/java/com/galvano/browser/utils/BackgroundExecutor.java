package com.galvano.browser.utils;

import com.galvano.browser.task.TaskExecutor;

/**
 * TaskExecutor under another name; execute(Runnable) runs on its background queue.
 */
public class BackgroundExecutor extends TaskExecutor {
}
