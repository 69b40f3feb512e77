package com.dralelix.support;

import com.galvano.browser.task.TaskExecutor;

import java.util.HashMap;
import java.util.Map;

/**
 * One record of a table, built from parameters and sent once.
 */
public class ReportRequest {

    /**
     * Cache topic of records that must be reported; its batch is uploaded on any network.
     */
    static final int TOPIC_REQUIRED = 0;

    /**
     * Cache topic of the other records; its batch is uploaded on Wi-Fi only.
     */
    static final int TOPIC_WIFI = 1;

    private final SupportEngine engine;
    private final String table;
    private final boolean sync;
    private final HashMap<String, String> params = new HashMap<String, String>();

    /**
     * sync marks a record that must be reported: it skips sampling and is sent on any network.
     */
    public ReportRequest(SupportEngine engine, String table, boolean sync) {
        this.engine = engine;
        this.table = table;
        this.sync = sync;
    }

    public void addParams(Map<String, String> values) {
        if (values != null) {
            params.putAll(values);
        }
    }

    public void put(String key, int value) {
        params.put(key, String.valueOf(value));
    }

    /**
     * Sends on the reporting queue, never on the caller's thread, since the client waits for its
     * init and the network. A record the client did not send (no network, a failed request, or a
     * Wi-Fi-only table on a mobile network) is kept for the batch, unless sampling leaves this
     * device out of its table.
     */
    public void send() {
        TaskExecutor.execute(3, new Runnable() {
            @Override
            public void run() {
                SupportClient client = engine.getClient();
                if (client.report(params, table, sync)) {
                    return;
                }
                if (sync || client.isDebug() || client.needReport(table)) {
                    ReportFiles.write(engine.getContext(), sync ? TOPIC_REQUIRED : TOPIC_WIFI,
                            client.getEnvironment().getCacheDirName(), ReportSender.encode(table, params));
                }
            }
        });
    }
}
