package com.galvano.browser.stats;

import com.galvano.browser.StatsReporter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Home page actions. A page event (type and action) is sent at once; single actions (clicks, an
 * element coming into view) are counted and sent together by flush, which each page event also
 * does.
 */
public class ActionReporter {

    private static final Map<Byte, Integer> counts = new LinkedHashMap<>();

    public static void report(byte type, byte action) {
        HashMap<String, String> params = new HashMap<>();
        params.put("type", String.valueOf(type));
        params.put("action", String.valueOf(action));
        StatsReporter.report("xpbrowser_action", params);
        flush();
    }

    public static void report(byte action) {
        reportAction(action);
    }

    public static void reportAction(byte action) {
        synchronized (counts) {
            Integer count = counts.get(action);
            counts.put(action, count == null ? 1 : count + 1);
        }
    }

    /**
     * Sends the counted actions as "code:count" pairs joined by commas, e.g. "3:2,18:1", and
     * starts counting again. Nothing is sent when nothing was counted.
     */
    public static void flush() {
        StringBuilder actions = new StringBuilder();
        synchronized (counts) {
            for (Map.Entry<Byte, Integer> entry : counts.entrySet()) {
                if (actions.length() > 0) {
                    actions.append(',');
                }
                actions.append(entry.getKey()).append(':').append(entry.getValue());
            }
            counts.clear();
        }
        if (actions.length() == 0) {
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("actions", actions.toString());
        StatsReporter.report("xpbrowser_action", params);
    }
}
