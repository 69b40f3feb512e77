/*
 * Sends a window event with window type, action and trigger method as decimal text, plus a fixed
 * version of 4, to StatsReporter.
 */
package com.galvano.browser.stats;

import com.galvano.browser.StatsReporter;

import java.util.HashMap;

public class WindowStats {
    public static void reportWindow(byte windowType, byte action, byte triggerMethod) {
        HashMap<String, String> params = new HashMap<>();
        params.put("windowtype", Byte.toString(windowType));
        params.put("action", Byte.toString(action));
        params.put("triggermethod", Byte.toString(triggerMethod));
        params.put("version", "4");
        StatsReporter.report("xpbrowser_window", params);
    }
}
