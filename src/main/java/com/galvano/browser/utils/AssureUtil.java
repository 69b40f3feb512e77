/*
 * Logs an error through BrowserLogger when an asserted condition is false, without throwing.
 */
package com.galvano.browser.utils;

public class AssureUtil {
    public static void logAssureFailure(String reason) {
        BrowserLogger.error("ASSURE fail", reason);
    }

    public static void assureTrue(boolean condition) {
        if (!condition) {
            logAssureFailure("AssureTrue");
        }
    }
}
