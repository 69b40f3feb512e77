package com.galvano.browser.stats;

import com.galvano.browser.StatsReporter;

import java.util.HashMap;

/**
 * Ad-block matches: type 2 an element hidden on a page, 3 a request blocked, 4 a whitelist match.
 */
public class AdStatsReporter {

    /**
     * The same event as reportFilterMatch, with the page URL last.
     */
    public static void report(String md5, int type, String referer, String url) {
        reportFilterMatch(md5, type, url, referer);
    }

    /**
     * md5 is the hash of the matching rule's text; null is sent as "".
     */
    public static void reportFilterMatch(String md5, int type, String url, String referer) {
        HashMap<String, String> params = new HashMap<>();
        params.put("rule", md5 == null ? "" : md5);
        params.put("type", String.valueOf(type));
        params.put("url", url == null ? "" : url);
        params.put("referer", referer == null ? "" : referer);
        StatsReporter.report("xpbrowser_adblock_match", params);
    }
}
