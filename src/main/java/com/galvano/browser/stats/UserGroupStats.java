/*
 * Sends a user group guide event with the caller's window type and action and a fixed version of 1
 * to StatsReporter.
 */
package com.galvano.browser.stats;

import com.galvano.browser.StatsReporter;

import java.util.HashMap;

public class UserGroupStats {

    public static void reportUserGroupGuide(int windowType, int action) {
        HashMap<String, String> params = new HashMap<>();
        params.put("windowtype", Integer.toString(windowType));
        params.put("action", Integer.toString(action));
        params.put("version", Integer.toString(1));
        StatsReporter.report("xpbrowser_usergroup_guide", params);
    }
}
