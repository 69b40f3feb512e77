/*
 * Builds one xpbrowser_grid_item event per call; the three public entry points all funnel into
 * send, filling the parameters they lack with -1 or a null item.
 */
package com.galvano.browser.stats;

import com.galvano.browser.StatsReporter;
import com.galvano.browser.home.data.GridItem;

import java.util.HashMap;

/**
 * Quick-access grid items: the grid shown, an item opened, edited, removed or moved. Positions
 * are sent as given and -1 where there is none.
 */
public class ItemLogger {

    public static void logItem(String action) {
        send(action, -1, -1, null, -1);
    }

    public static void logItem(int position, String action, GridItem item, int total) {
        send(action, position, -1, item, total);
    }

    public static void logMove(int from, int to, String action, GridItem item, int total) {
        send(action, from, to, item, total);
    }

    /**
     * Every event carries all six keys: a null item, title or url becomes "", so logItem("show")
     * sends position -1, to -1, empty title and url, and total -1.
     */
    private static void send(String action, int position, int to, GridItem item, int total) {
        HashMap<String, String> params = new HashMap<>();
        params.put("action", action);
        params.put("position", String.valueOf(position));
        params.put("to", String.valueOf(to));
        params.put("title", item == null || item.title == null ? "" : item.title);
        params.put("url", item == null || item.url == null ? "" : item.url);
        params.put("total", String.valueOf(total));
        StatsReporter.report("xpbrowser_grid_item", params);
    }
}
