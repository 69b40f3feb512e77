package com.dralelix.xpagent;

import android.content.Context;

import java.util.HashMap;

/**
 * What the agent reports with: the context, the device's public data (the config key) and the
 * parameters every event carries.
 */
public abstract class AgentConfig {

    public abstract Context getContext();

    public abstract String getPublicData();

    public abstract HashMap<String, String> getParams();

    public abstract boolean isDebug();

    public ReportMode getReportMode() {
        return ReportMode.ALL;
    }
}
