package com.galvano.browser.stats;

import com.galvano.browser.StatsReporter;

import java.util.HashMap;

/**
 * Ad-block events: the ad-block screen's actions, custom rules and blocked pages. Stats and
 * StatsHelper are this class under the names the ad-block code uses.
 */
public class StatEvent {
    public static final int ENTER_ADBLOCK = 1;
    public static final int LEAVE_ADBLOCK = 2;
    public static final int WHITELIST_CLICK = 3;
    public static final int WHITELIST_OPEN = 4;
    public static final int CLEAR_CLICK = 5;
    public static final int CLEAR_CONFIRM = 6;
    public static final int CLEAR_CANCEL = 7;
    public static final int DISABLE_CONFIRM = 8;
    public static final int DISABLE_CANCEL = 9;
    public static final int ADBLOCK_ON = 10;
    public static final int ADBLOCK_OFF = 11;
    public static final int WIDGET_ON = 12;
    public static final int WIDGET_OFF = 13;
    public static final int ADD_CUSTOM_RULE = 14;
    public static final int ADD_RULE_FAILED = 15;
    public static final int blockEvent = 16;

    /**
     * Sends one xpbrowser_adblock event: the action and the caller's three numbers and text, as
     * decimal strings.
     */
    public static void record(int action, int value1, int value2, int value3, String info) {
        HashMap<String, String> params = new HashMap<>();
        params.put("action", String.valueOf(action));
        params.put("value1", String.valueOf(value1));
        params.put("value2", String.valueOf(value2));
        params.put("value3", String.valueOf(value3));
        params.put("info", info == null ? "" : info);
        StatsReporter.report("xpbrowser_adblock", params);
    }
}
