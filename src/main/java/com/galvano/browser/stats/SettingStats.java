/*
 * Sends settings events through one sender that adds a fixed version. reportCategory marks a
 * category with action 1 and an empty result, and reportCategoryResult marks it with action 2 and
 * the caller's result.
 */
package com.galvano.browser.stats;

import com.galvano.browser.StatsReporter;

import java.util.HashMap;

public class SettingStats {
    public static void reportCategory(int category) {
        sendSettingEvent(category, 1, "");
    }

    public static void reportCategoryResult(int category, String result) {
        sendSettingEvent(category, 2, result);
    }

    private static void sendSettingEvent(int category, int action, String result) {
        HashMap<String, String> params = new HashMap<>();
        params.put("categories", String.valueOf(category));
        params.put("action", String.valueOf(action));
        // A null result goes out as an empty string, and a longer one is cut to 50 characters, so
        // an 80-character result sends its first 50.
        if (result != null) {
            if (result.length() <= 50) {
                params.put("result", result);
            } else {
                params.put("result", result.substring(0, 50));
            }
        } else {
            params.put("result", "");
        }
        params.put("version", "1");
        StatsReporter.report("xpbrowser_setting_new", params);
    }
}
