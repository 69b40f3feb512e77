package com.dralelix.xpagent;

import com.dralelix.support.KSupportEnv;

/**
 * The browser's reporting environment: the two assets, the preferences file, a batch every 30
 * minutes on Wi-Fi and every 2 hours on a mobile network, and at most 200 cached records a topic,
 * of which the oldest 50 go when that is reached.
 */
class DefaultEnvironment implements KSupportEnv.Environment {

    @Override
    public String getDataFile() {
        return "xpagent_env.dat";
    }

    @Override
    public String getSamplingFile() {
        return "xpagent_sampling.dat";
    }

    @Override
    public String getPrefsName() {
        return "xpagent_support";
    }

    @Override
    public long getWifiInterval() {
        return 30 * 60 * 1000L;
    }

    @Override
    public long getMobileInterval() {
        return 2 * 60 * 60 * 1000L;
    }

    @Override
    public String getCacheDirName() {
        return "xpagent_cache";
    }

    @Override
    public int getMaxFileCount() {
        return 200;
    }

    @Override
    public int getPruneCount() {
        return 50;
    }
}
