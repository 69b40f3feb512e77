package com.dralelix.support;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Sampling and batch settings, read from the sampling file in the files directory (a properties
 * file). Without the file, or for a table it does not name, the "default." entries apply, and
 * without those every table is reported at once.
 */
public class SamplingConfig {

    private final Properties values;

    public SamplingConfig(Context context, String samplingFile) {
        values = load(new File(context.getFilesDir(), samplingFile).getPath());
    }

    /**
     * A properties file's entries; none when it is missing or cannot be read.
     */
    static Properties load(String path) {
        Properties values = new Properties();
        try {
            InputStream in = new FileInputStream(path);
            try {
                values.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            ReportUploader.log("cannot read " + path + ": " + e);
        }
        return values;
    }

    /**
     * Records one batch request carries.
     */
    public int getMode() {
        return getInt("mode", 20);
    }

    /**
     * Flags handed to the server with each batch.
     */
    public int getFlags() {
        return getInt("flags", 0);
    }

    /**
     * Percent (0 to 100) of devices that report the table.
     */
    public int getProbability(String table) {
        return getInt(table + ".probability", getInt("default.probability", 100));
    }

    /**
     * 0: the table is sent at once on any network; otherwise on a mobile network it waits for
     * the Wi-Fi batch.
     */
    public int getBatchMode(String table) {
        return getInt(table + ".batch", getInt("default.batch", 0));
    }

    /**
     * The table a cache topic's batch is uploaded under.
     */
    public String getTableName(int topic) {
        return values.getProperty("topic." + topic, "");
    }

    /**
     * The settings the uploader reads ("upload.timeout" in ms).
     */
    public Properties getUploadConfig() {
        return values;
    }

    private int getInt(String name, int defaultValue) {
        try {
            return Integer.parseInt(values.getProperty(name, String.valueOf(defaultValue)).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
