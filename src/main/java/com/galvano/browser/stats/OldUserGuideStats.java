/*
 * Sends an old-user guide event carrying the caller's action code and a fixed version of 1 to
 * StatsReporter.
 */
package com.galvano.browser.stats;

import com.galvano.browser.StatsReporter;

import java.util.HashMap;

public class OldUserGuideStats {
    public static void reportOldUserGuide(int action) {
        HashMap<String, String> params = new HashMap<>();
        params.put("action", String.valueOf(action));
        params.put("version", "1");
        StatsReporter.report("xpbrowser_olduser_guide", params);
    }
}
