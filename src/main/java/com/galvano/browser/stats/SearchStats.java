/*
 * Sends search events and remembers the source of the last reportSearch call, which
 * reportSearchAction reuses as isfrom for later actions. Calling reportSearchAction before any
 * reportSearch sends source 0.
 */
package com.galvano.browser.stats;

import com.galvano.browser.StatsReporter;

import java.util.HashMap;

public class SearchStats {
    private static byte searchSource = 0;

    public static void reportSearch(byte action, byte source) {
        SearchStats.searchSource = source;
        HashMap<String, String> params = new HashMap<>();
        params.put("action", String.valueOf(action));
        params.put("isfrom", String.valueOf(source));
        params.put("version", String.valueOf(3));

        StatsReporter.report("xpbrowser_search", params);
    }

    public static void reportSearchAction(byte action) {
        HashMap<String, String> params = new HashMap<>();
        params.put("action", String.valueOf(action));
        params.put("isfrom", String.valueOf(searchSource));
        params.put("version", String.valueOf(3));
        StatsReporter.report("xpbrowser_search", params);
    }
}
