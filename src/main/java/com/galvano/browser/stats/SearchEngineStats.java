/*
 * Maps search engine names to numeric ids and sends two kinds of events. An engine change carries
 * both ids with the caller's source and action. An engine failure carries a reason code and text,
 * and LogGate calls it after its filtering.
 */
package com.galvano.browser.stats;

import com.galvano.browser.StatsReporter;

import java.util.HashMap;

public class SearchEngineStats {

    /**
     * Example: switching from "Bing" to "DuckDuckGo" sends original_engine 3 and changed_engine 5.
     */
    public static void reportEngineChange(byte source, byte action, String oldEngine, String newEngine) {
        HashMap<String, String> params = new HashMap<>();
        params.put("source", String.valueOf(source));
        params.put("action", String.valueOf(action));
        int oldEId = engineId(oldEngine);
        params.put("original_engine", String.valueOf(oldEId));
        int newEId = engineId(newEngine);
        params.put("changed_engine", String.valueOf(newEId));
        StatsReporter.report("xpbrowser_search_engine", params);
    }

    /**
     * Matching ignores case, so "google" and "GOOGLE" both give 2; a null or unlisted name gives
     * 0, because equalsIgnoreCase returns false for null.
     */
    public static int engineId(String name) {
        if ("Yahoo".equalsIgnoreCase(name)) {
            return 1;
        }
        if ("Google".equalsIgnoreCase(name)) {
            return 2;
        }
        if ("Bing".equalsIgnoreCase(name)) {
            return 3;
        }
        if ("YouTube".equalsIgnoreCase(name)) {
            return 4;
        }
        if ("DuckDuckGo".equalsIgnoreCase(name)) {
            return 5;
        }
        if ("Baidu".equalsIgnoreCase(name)) {
            return 6;
        }
        if ("Amazon".equalsIgnoreCase(name)) {
            return 7;
        }
        if ("Yandex".equalsIgnoreCase(name)) {
            return 8;
        }
        if ("Naver".equalsIgnoreCase(name)) {
            return 9;
        }
        return 0;
    }

    public static void reportEngineFailure(byte reason, String info) {
        HashMap<String, String> params = new HashMap<>();
        params.put("reason", String.valueOf(reason));
        params.put("info", info);
        StatsReporter.report("xpbrowser_search_engine_fail", params);
    }

}
