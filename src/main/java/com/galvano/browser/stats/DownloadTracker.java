/*
 * Sends one xpbrowser_download event per call, whose only parameter is the action code as a
 * decimal string; the constants below name the codes callers pass, such as 9 for a download click.
 */
package com.galvano.browser.stats;

import com.galvano.browser.StatsReporter;

import java.util.HashMap;

/**
 * Video download tips and buttons: what was shown, clicked or closed.
 */
public class DownloadTracker {
    public static final int CLOSE_POPUP = 1;
    public static final int HIDE_DOWNLOAD_LAYOUT = 2;
    public static final int SNIFFED_VIDEO = 3;
    public static final int YOUTUBE_VIDEO = 4;
    public static final int TIP_AUTO_DISMISSED = 5;
    public static final int TIP_CLICKED = 6;
    public static final int TIP_DISMISSED = 7;
    public static final int VIDEO_TIP_CLOSED = 8;
    public static final int DOWNLOAD_CLICKED = 9;
    public static final int TIPS_CLICKED = 10;
    public static final int TIPS_SHOWN = 11;

    /**
     * Any int is sent unchecked, including values outside 1 to 11.
     */
    public static void report(int action) {
        HashMap<String, String> params = new HashMap<>();
        params.put("action", String.valueOf(action));
        StatsReporter.report("xpbrowser_download", params);
    }
}
