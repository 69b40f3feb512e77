package com.dralelix.support;

/**
 * Holds the environment the support client runs in.
 */
public class KSupportEnv {

    private Environment environment;

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    public Environment getEnvironment() {
        return environment;
    }

    /**
     * File names, intervals and cache limits of one host.
     */
    public interface Environment {

        /**
         * Asset copied to the files directory: environment data sent with each batch upload.
         */
        String getDataFile();

        /**
         * Asset copied to the files directory: per-table sampling and batch settings.
         */
        String getSamplingFile();

        /**
         * Preferences file holding the last batch time.
         */
        String getPrefsName();

        /**
         * Milliseconds between batch uploads on Wi-Fi.
         */
        long getWifiInterval();

        /**
         * Milliseconds between batch uploads on a mobile network.
         */
        long getMobileInterval();

        /**
         * Folder under the files directory that keeps records for the batch, one folder a topic.
         */
        String getCacheDirName();

        /**
         * Number of cached files in a topic at which the oldest are pruned.
         */
        int getMaxFileCount();

        /**
         * Number of oldest files one prune deletes.
         */
        int getPruneCount();
    }
}
