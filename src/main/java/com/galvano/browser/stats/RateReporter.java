package com.galvano.browser.stats;

import com.galvano.browser.StatsReporter;

import java.util.HashMap;

/**
 * The rate-us dialog: which dialog type, and what the user did with it.
 */
public class RateReporter {

    public static void report(int dialogType, int action) {
        HashMap<String, String> params = new HashMap<>();
        params.put("dialogtype", String.valueOf(dialogType));
        params.put("action", String.valueOf(action));
        StatsReporter.report("xpbrowser_rate", params);
    }
}
