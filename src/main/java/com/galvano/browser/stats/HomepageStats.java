package com.galvano.browser.stats;

import com.galvano.browser.StatsReporter;
import com.galvano.browser.screen.BrowserActivity;

import java.util.HashMap;

/**
 * Byte codes for homepage modules and actions, sent as decimal strings.
 */
public class HomepageStats {
    public static byte CODE_44 = 44;
    public static byte CODE_45 = 45;
    public static byte CODE_46 = 46;
    public static byte CODE_47 = 47;
    public static byte CODE_50 = 50;
    public static byte CODE_51 = 51;
    public static byte CODE_60 = 60;
    public static byte CODE_61 = 61;
    public static byte CODE_62 = 62;
    public static byte CODE_63 = 63;
    public static byte CODE_64 = 64;
    public static byte CODE_80 = 80;
    public static byte CODE_81 = 81;
    public static byte CODE_82 = 82;
    public static byte CODE_83 = 83;
    public static byte CODE_90 = 90;
    public static byte CODE_92 = 92;
    public static byte CODE_91 = 91;
    public static byte CODE_93 = 93;
    public static byte CODE_94 = 94;
    public static byte CODE_95 = 95;
    /**
     * Sent as the "version" parameter with every homepage event.
     */
    private static int version = 1;
    public static byte CODE_1 = 1;
    public static byte CODE_2 = 2;
    public static byte CODE_3 = 3;
    public static byte CODE_4 = 4;
    public static byte CODE_5 = 5;
    public static byte CODE_6 = 6;
    public static byte CODE_8 = 8;
    public static byte CODE_9 = 9;
    public static byte CODE_10 = 10;
    public static byte CODE_11 = 11;
    public static byte CODE_12 = 12;
    public static byte CODE_13 = 13;
    public static byte CODE_14 = 14;
    public static byte CODE_15 = 15;
    public static byte CODE_20 = 20;
    public static byte CODE_21 = 21;
    public static byte CODE_22 = 22;
    public static byte CODE_23 = 23;
    public static byte CODE_30 = 30;
    public static byte CODE_31 = 31;
    public static byte CODE_32 = 32;
    public static byte CODE_33 = 33;
    public static byte CODE_40 = 40;
    public static byte CODE_41 = 41;
    public static byte CODE_42 = 42;
    public static byte CODE_43 = 43;

    public static void reportHomepage(byte module, byte action) {
        byte source;
        // Only module CODE_1 carries a real source. It is read from the controller when the event
        // is reported.
        if (module == CODE_1) {
            if (BrowserActivity.getInstance() != null && BrowserActivity.getInstance().getController() != null) {
                source = BrowserActivity.getInstance().getController().lifecycleState;
            } else {
                // Without an activity or controller, module 1 falls back to source 1.
                source = 1;
            }
        } else {
            // Every other module reports source 0.
            source = 0;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("module", String.valueOf(module));
        params.put("action", String.valueOf(action));
        params.put("source", String.valueOf(source));
        params.put("version", String.valueOf(version));
        StatsReporter.report("xpbrowser_homepage", params);
    }

}
