/*
 * Sends one address bar event to StatsReporter under the name xpbrowser_address_bar, with the
 * caller's source and action bytes as decimal strings.
 */
package com.galvano.browser.stats;

import com.galvano.browser.StatsReporter;

import java.util.HashMap;

/**
 * Address bar use.
 */
public class UsageMonitor {

    public static void reportAddressBarAction(byte source, byte action) {
        HashMap<String, String> params = new HashMap<>();
        // Java bytes are signed, so a source of 200 cast to byte is sent as "-56".
        params.put("source", String.valueOf(source));
        params.put("action", String.valueOf(action));
        StatsReporter.report("xpbrowser_address_bar", params);
    }
}
