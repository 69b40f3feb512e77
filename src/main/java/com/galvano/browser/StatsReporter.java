package com.galvano.browser;

import com.dralelix.xpagent.XPAgent;

import java.util.HashMap;

/**
 * The program's one door to the usage statistics: every event goes to XPAgent, which sends it to
 * the stats server. Events reported before XPAgent.init are dropped there.
 */
public class StatsReporter {

    /**
     * An ordinary event: sampled, and kept for the Wi-Fi batch where its table says so.
     */
    public static void report(String event, HashMap<String, String> params) {
        report(event, params, false);
    }

    /**
     * sync true marks an event that must be reported: it skips sampling and is sent on any
     * network.
     */
    public static void report(String event, HashMap<String, String> params, boolean sync) {
        XPAgent.report(event, params, sync);
    }
}
