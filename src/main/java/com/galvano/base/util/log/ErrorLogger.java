/*
 * Passes the tag and message to BrowserLogger.error.
 */
package com.galvano.base.util.log;

import com.galvano.browser.utils.BrowserLogger;

public class ErrorLogger {
    public static void log(String tag, String msg) {
        BrowserLogger.error(tag, msg);
    }
}
