/*
 * Connects an AgentConfig to a SupportEngine. start wraps the config in an ISupportContext adapter
 * and initialises a new engine with it. report then builds one ReportRequest per event, but only
 * when the config's report mode is ALL; it merges the caller's parameters, the config's parameters
 * and a creation time in seconds.
 */
package com.dralelix.xpagent;

import android.content.Context;

import com.dralelix.support.ISupportContext;
import com.dralelix.support.KSupportEnv;
import com.dralelix.support.ReportRequest;
import com.dralelix.support.SupportEngine;

import java.util.Map;

class AgentCore {

    private SupportEngine support;
    private AgentConfig config;

    AgentCore(AgentConfig config) {
        this.config = config;
    }

    /**
     * Must run before report, which uses the engine created here.
     */
    void start() {
        initConfig();
        initSupport(config);
    }

    private void initConfig() {
    }

    private void initSupport(AgentConfig config) {
        SupportContextAdapter context = new SupportContextAdapter(config);
        support = new SupportEngine();
        support.init(context);
    }

    /**
     * Reports an event when the report mode is ALL.
     */
    void report(String eventName, Map<String, String> params, boolean sync) {
        if (config.getReportMode() == ReportMode.ALL) {
            ReportRequest request = new ReportRequest(support, eventName, sync);
            request.addParams(params);
            request.addParams(config.getParams());
            // Seconds since the epoch, cast to int.
            request.put("createtime", (int) (System.currentTimeMillis() / 1000));
            request.send();
        }
    }

    /**
     * Reads the context and debug flag once, at construction. The config key comes from the
     * config's public data on each call, and each getEnvironment call returns a new
     * DefaultEnvironment.
     */
    private class SupportContextAdapter implements ISupportContext {

        private Context context;
        private boolean debug;
        private AgentConfig config;


        SupportContextAdapter(AgentConfig config) {
            this.config = config;
            context = this.config.getContext();
            debug = this.config.isDebug();
        }

        @Override
        public String getConfigKey() {
            return this.config.getPublicData();
        }

        @Override
        public Context getContext() {
            return this.context;
        }

        @Override
        public Boolean isDebug() {
            return this.debug;
        }

        @Override
        public KSupportEnv.Environment getEnvironment() {

            return new DefaultEnvironment();
        }

    }

}
