package com.dralelix.xpagent;

/**
 * Which events the agent reports.
 */
public enum ReportMode {
    ALL
}
