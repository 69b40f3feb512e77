/*
 * Holds one AgentCore per process. init creates and starts it once under the class lock, repeated
 * calls only log, and report does nothing until init has run.
 */
package com.dralelix.xpagent;

import com.galvano.browser.log.DebugLog;

import java.util.HashMap;

public class XPAgent {
    private static AgentCore agent;

    public static synchronized void init(AgentConfig config) {
        if (agent != null) {
            DebugLog.logShow("XPAgent", "XPAgent has initialized!");
            return;
        }
        agent = new AgentCore(config);
        agent.start();

    }

    public static void report(String eventName, HashMap<String, String> params, boolean sync){
        if (null!=agent){
            agent.report(eventName,params,sync);
        }

    }

}
