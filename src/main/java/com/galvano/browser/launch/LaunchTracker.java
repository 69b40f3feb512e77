package com.galvano.browser.launch;

import android.os.SystemClock;

import com.galvano.browser.utils.BrowserLogger;

/**
 * Start-up timing in the log: init marks the process start, and begin, end and mark log how long
 * after it each launch step ran. State and stage tell how the main screen came up (1, 1: from the
 * home screenshot).
 */
public class LaunchTracker {
    private static long startTime;
    private static int state;
    private static int stage;

    public static void init() {
        startTime = SystemClock.elapsedRealtime();
        state = 0;
        stage = 0;
    }

    public static void begin(int step) {
        log("begin " + step);
    }

    public static void end(int step) {
        log("end " + step);
    }

    public static void mark(String name, int step) {
        log(name + " " + step);
    }

    public static void setState(int value) {
        state = value;
    }

    public static void setStage(int value) {
        stage = value;
    }

    private static void log(String what) {
        BrowserLogger.info("LaunchTracker", what + " at " + (SystemClock.elapsedRealtime() - startTime)
                + " ms, state " + state + ", stage " + stage);
    }
}
