/*
 * Forwards search-engine failure reports to SearchEngineStats, letting codes 0x18 (24) and 0x10
 * (16) through only the first time each is seen in the process, and every other code each time.
 * The flags are static and never reset, so only a new process can report those two codes again.
 */
package com.galvano.browser.stats;

public class LogGate {
    private static boolean reported24;
    private static boolean reported16;

    private static boolean shouldReport(final byte code) {
        if (code == 0x18) {
            if (reported24) {
                return false;
            }
            reported24 = true;
            return true;
        } else if (code == 0x10) {
            if (reported16) {
                return false;
            }
            reported16 = true;
            return true;
        }
        return true;
    }

    public static void report(final byte code, final String message) {
        if (!shouldReport(code)) {
            return;
        }
        SearchEngineStats.reportEngineFailure(code, message);
    }
}
