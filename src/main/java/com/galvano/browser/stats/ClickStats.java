package com.galvano.browser.stats;

import com.galvano.browser.StatsReporter;

import java.util.HashMap;

/**
 * Clicks on the bookmark and history screens.
 */
public class ClickStats {

    /**
     * page: the screen part (1 to 5); action: 0 to 2; type: what was clicked; info: a path or "".
     */
    public static void record(byte page, byte action, byte type, String info) {
        HashMap<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(page));
        params.put("action", String.valueOf(action));
        params.put("type", String.valueOf(type));
        params.put("info", info == null ? "" : info);
        StatsReporter.report("xpbrowser_click", params);
    }
}
