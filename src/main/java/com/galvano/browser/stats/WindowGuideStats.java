/*
 * Sends a window guide event with the caller's window type and action, a fixed version of 1, and
 * the window location read from browser settings at send time.
 */
package com.galvano.browser.stats;

import com.galvano.browser.StatsReporter;
import com.galvano.browser.model.impl.BrowserSettingsModel;

import java.util.HashMap;

public class WindowGuideStats {
    public static void reportWindowGuide(byte windowType, byte action) {
        HashMap<String, String> params = new HashMap<>();
        params.put("windowtype", String.valueOf(windowType));
        params.put("action", String.valueOf(action));
        byte loc = 1;
        // The location is 2 while incognito mode is on and 1 otherwise.
        if (BrowserSettingsModel.getInstance().isIncognitoMode()) {
            loc = 2;
        }
        params.put("window_loc", String.valueOf(loc));
        params.put("version", String.valueOf(1));

        StatsReporter.report("xpbrowser_window_guide", params);
    }


}
