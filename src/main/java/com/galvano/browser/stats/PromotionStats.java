/*
 * Sends promotion events with a source, an action, two empty reserved fields and the creation time
 * in whole seconds; reportSource is the shortcut that fixes the source to 1.
 */
package com.galvano.browser.stats;

import com.galvano.browser.StatsReporter;

import java.util.HashMap;

public class PromotionStats {

    private static final byte INCOMING_SOURCE_CODE = 1;

    public static void reportSource(byte action) {
        reportPromotion(INCOMING_SOURCE_CODE, action);
    }

    private static final String EVENT_ID_PROMOTION = "xpbrowser_promotion";

    public static void reportPromotion(byte source, byte action) {
        // Any exception while building or sending is swallowed, so callers never see a failure
        // from this report.
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("source", String.valueOf(source));
            params.put("action", String.valueOf(action));
            params.put("reserved1", "");
            params.put("reserved2", "");
            // Milliseconds are divided by 1000 with integer division, so 1234567 ms becomes 1234.
            params.put("createtime", String.valueOf(System.currentTimeMillis() / 1000));
            StatsReporter.report(EVENT_ID_PROMOTION, params, false);
        } catch (Exception e) {
        }
    }
}
