/*
 * Times the splash screen using static state shared across calls. Action 1 records the start time
 * and the source flag, and action 7 sends the time since start and records a pause time. Action 6
 * sends, once per process, the time since start and, if a pause was recorded, the time since that
 * pause. Other actions are sent with empty reserve fields. Example: action 1 at 1000 ms, action 7
 * at 1500 ms and action 6 at 2300 ms send reserve1 500, then reserve1 1300 with reserve2 800.
 */
package com.galvano.browser.stats;

import com.galvano.browser.StatsReporter;

import java.util.HashMap;

public class SplashStats {

    private static long startTime;
    private static long pauseTime;
    private static boolean reportedEnd;
    private static boolean isFirstSource;

    public static void reportSplash(int action, boolean isFirstSource) {
        // Ignore actions 6 and 7 until action 1 has recorded a start time
        if (SplashStats.startTime == 0 && (action == 6 || action == 7)) {
            return;
        }
        String reserve1 = "";
        String reserve2 = "";
        if (action == 1) {
            SplashStats.startTime = System.currentTimeMillis();
            SplashStats.isFirstSource = isFirstSource;
        } else if (action == 6) {
            if (SplashStats.reportedEnd) {
                return;
            }
            SplashStats.reportedEnd = true;
            reserve1 = String.valueOf(System.currentTimeMillis() - SplashStats.startTime);
            if (SplashStats.pauseTime != 0) {
                reserve2 = String.valueOf(System.currentTimeMillis() - SplashStats.pauseTime);
            }
        } else if (action == 7) {
            reserve1 = String.valueOf(System.currentTimeMillis() - SplashStats.startTime);
            SplashStats.pauseTime = System.currentTimeMillis();
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("action", String.valueOf(action));
        // The source comes from the flag stored by action 1, not from this call's argument, and is
        // 2 before any action 1.
        params.put("source", SplashStats.isFirstSource ? "1" : "2");
        params.put("method", "");
        params.put("reserve1", reserve1);
        params.put("reserve2", reserve2);
        params.put("version", "1");
        StatsReporter.report("xpbrowser_splashscreen", params);
    }
}
