/*
 * Sets up reporting for the host app on a background thread, then sends single reports and drives
 * a BatchReporter. init stores the context and a main-looper Handler and starts a worker that
 * holds the client's monitor for the whole setup. The worker builds the environment and request
 * config, registers a connectivity receiver, copies asset files, loads the sampling config and the
 * timestamp store, and creates the batch reporter. It then sets initialized and calls notifyAll.
 * report and getRequestConfig block in awaitInit until that point, and each connectivity broadcast
 * posts a batch attempt to the main thread.
 */
package com.dralelix.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.dralelix.support.base.AssetUtil;
import com.dralelix.support.base.RequestConfig;
import com.dralelix.xpagent.ChannelUtils;
import com.galvano.browser.env.LanguageCountry;
import com.galvano.browser.log.DebugLog;
import com.galvano.browser.utils.BrowserLogger;

import java.io.File;
import java.util.HashMap;

/**
 * Client for support application
 */
public class SupportClient {
    /**
     * Whether init finish
     */
    private boolean initialized;

    /**
     * Application Context
     */
    private Context context;


    /**
     * Path to the application data dir
     */
    private String dataDir;

    /**
     * Read from the support context's getConfigKey during setup and handed to the batch reporter
     * as its report key.
     */
    private String configKey;

    /**
     * Cached UUID used for sampling
     */
    private static int deviceUuid = -1;

    /**
     * Sampling config
     */
    private SamplingConfig samplingConfig;

    /**
     * Holds the sampling config's mode, copied during setup.
     */
    private int batchLimit;

    /**
     * Report Context
     */
    private ISupportContext supportContext;

    /**
     * Main looper handler
     */
    private Handler mainHandler;

    /**
     * Connectivity intentFilter and listener.
     */
    private IntentFilter connectivityFilter;

    /**
     * Request config
     */
    private RequestConfig requestConfig;

    /**
     * Timestamp store
     */
    private ReportTimeStore prefsStore;

    /**
     * Delay batch reporter
     */
    private BatchReporter batchReporter;

    /**
     * Support environment
     */
    private KSupportEnv environment;

    /**
     * Listen to connectivity to report delay batch.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Only the connectivity action is handled; the batch attempt runs on the main thread
            // through mainHandler, which init sets before the worker registers this receiver.
            if (intent.getAction().equals(
                    "android.net.conn.CONNECTIVITY_CHANGE")) {
                if (null != mainHandler) {
                    mainHandler.post(batchRunnable);
                }
            }
        }
    };

    /**
     * Does nothing until the batch reporter exists, because broadcasts can arrive between
     * registering the receiver and the end of setup.
     */
    private Runnable batchRunnable = new Runnable() {
        @Override
        public void run() {
            if (null != batchReporter) {
                batchReporter.tryReport();
            }
        }
    };

    /**
     * Leaves every field unset; init must be called before reporting, and isDebug depends on the
     * support context that init stores.
     */
    public SupportClient() {

        this.initialized = false;
        this.context = null;

        this.dataDir = null;
        this.configKey = null;

        this.batchLimit = 0;
        this.samplingConfig = null;

        this.supportContext = null;

        this.mainHandler = null;
        this.connectivityFilter = null;
        this.requestConfig = null;
        this.prefsStore = null;
        this.batchReporter = null;
        this.environment = null;
    }

    /**
     * Starts the initiation on a worker thread.
     */
    public void init(final ISupportContext context) {
        // Ignored once init has finished. A call made while the worker is still running either
        // returns once setup ends or starts another worker, which returns at its initialized check.
        if (!this.initialized) {
            this.context = context.getContext();
            this.supportContext = context;

            this.mainHandler = new Handler(this.context.getMainLooper());

            initConfigAsync(context);
        }
    }

    /**
     * The worker repeats the initialized check under the monitor, because a second worker may get
     * the lock only after the first has finished setup. While a worker holds the monitor,
     * awaitInit callers cannot enter; those already waiting are woken by notifyAll.
     */
    private void initConfigAsync(final ISupportContext context) {
        synchronized (this) {
            if (this.initialized) {
                return;
            }
            this.initialized = false;
        }
        new Thread("KSC-initClientConfig") {
            public void run() {
                synchronized (SupportClient.this) {

                    if (SupportClient.this.initialized) {
                        return;
                    }

                    environment = new KSupportEnv();
                    environment.setEnvironment(context.getEnvironment());

                    requestConfig = new RequestConfig();
                    requestConfig.init(context.isDebug(), SupportClient.this.context);

                    registerConnectivity();

                    // If getFilesDir returns null, the path falls back to one built from the
                    // package name.
                    try {
                        SupportClient.this.dataDir = SupportClient.this.context
                                .getFilesDir().getAbsolutePath() + "/";
                    } catch (NullPointerException e) {
                        SupportClient.this.dataDir = "/data/data/"
                                + SupportClient.this.context.getPackageName()
                                + "/files/";
                    }

                    // dataDir ends up as the files directory path with the environment's data file
                    // name appended.
                    SupportClient.this.dataDir = SupportClient.this.dataDir
                            + environment.getEnvironment().getDataFile();

                    copyAssets();

                    samplingConfig = new SamplingConfig(SupportClient.this.context,
                            environment.getEnvironment().getSamplingFile());

                    // batchLimit takes the sampling config's mode, the same value the batch
                    // reporter copies in its own init.
                    SupportClient.this.batchLimit = SupportClient.this.samplingConfig.getMode();

                    SupportClient.this.configKey = resolveConfigKey();

                    SupportClient.this.prefsStore = new ReportTimeStore();
                    SupportClient.this.prefsStore
                            .setPrefs(SupportClient.this.context
                                    .getSharedPreferences(
                                            environment.getEnvironment()
                                                    .getPrefsName(),
                                            Context.MODE_PRIVATE));

                    SupportClient.this.batchReporter = new BatchReporter();
                    SupportClient.this.batchReporter.init(
                            SupportClient.this, SupportClient.this.context,
                            SupportClient.this.samplingConfig,
                            SupportClient.this.configKey,
                            SupportClient.this.prefsStore);

                    // Set only after every field that other methods read has been assigned;
                    // notifyAll then wakes the threads blocked in awaitInit.
                    SupportClient.this.initialized = true;

                    BrowserLogger.info("KSupportClient","KSupportClient: loadLib mInited : "
                            + SupportClient.this.initialized);

                    SupportClient.this.notifyAll();
                }
            }
        }.start();

    }

    /**
     * A registration failure is only printed, and setup continues without connectivity-triggered
     * batches.
     */
    private void registerConnectivity() {
        this.connectivityFilter = new IntentFilter();
        this.connectivityFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        try {
            this.context.registerReceiver(connectivityReceiver, this.connectivityFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the environment files and the language file out of the assets.
     */
    private boolean copyAssets() {
        try {
            AssetUtil.copyAsset(context, environment.getEnvironment().getDataFile());
            AssetUtil.copyAsset(context, environment.getEnvironment().getSamplingFile());

            // This method copies the language file only when it is absent, but calls copyAsset for
            // the two environment files on every setup; it returns true even if a copy throws.
            String langPath = context.getFilesDir() + "/" + LanguageCountry.LANGUAGE_FILE;
            File lang = new File(langPath);
            if (!lang.exists()){
                AssetUtil.copyAsset(context,LanguageCountry.LANGUAGE_FILE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Decides by the table's sampling probability whether this device reports.
     */
    public boolean needReport(String userTable) {
        boolean needReport = false;
        {
            // speed is a percentage: 0 never reports and 100 always reports, and neither reads the
            // UUID.
            int speed = this.samplingConfig.getProbability(userTable);
            if (0 == speed) {
                return needReport;
            } else if (100 == speed) {
                return true;
            }

            // The UUID is read once per process and cached in the static field; if reading fails
            // it stays -1, and the next call tries again.
            if (deviceUuid == -1) {
                try {
                    deviceUuid = ChannelUtils.getUuid(context);
                } catch (Exception e) {
                    // Keep the default value when the UUID cannot be read.
                }
            }

            // A device reports when its UUID lies between 0 and (int)(speed / 100 * 15); e.g.
            // speed 40 gives a bound of 6, so UUIDs 0 to 6 report. A negative UUID never reports.
            if (deviceUuid >= 0 && deviceUuid <= (int) (speed / 100.0F * 15.0F)) {
                needReport = true;
            } else {
                needReport = false;
            }
            if (isDebug()) {
                Log.d("KSupportClient", "needReportData: table=" + userTable
                        + " probability=" + speed + " lastUUID=" + deviceUuid + " needReport="
                        + needReport);
            }
        }
        return needReport;
    }

    /**
     * Blocks until setup finishes. In debug mode, or when the caller passes needReport as true,
     * the sampling check is skipped. On Wi-Fi the report is sent. On any other connection it is
     * sent only when needReport is true or the table's batch mode is 0. With no connection false
     * is returned. Exceptions from sending are logged and give false.
     */
    public boolean report(HashMap<String, String> params, String userTable, boolean needReport) {

        awaitInit();
        if (!this.initialized) {
            return false;
        }

        if (!isDebug() && !needReport && !needReport(userTable)) {
            return false;
        }

        int sampleMode = this.samplingConfig.getBatchMode(userTable);

        ReportSender sender = new ReportSender(this.context);
        sender.setTable(userTable);
        sender.setParams(params);

        boolean result = false;
        try {
            if (NetworkUtils.isWifiConnected(context)) {

                result = sender.send(requestConfig);
            } else if (NetworkUtils.isNetworkConnected(context)
                    && (needReport || sampleMode == 0)) {

                result = sender.send(requestConfig);

            }
        }catch (Exception e){
            DebugLog.log("KSupportClient", e.toString());
        }
        return result;
    }

    /**
     * Whether init finish
     */
    public boolean isInited() {
        return this.initialized;
    }

    private String resolveConfigKey() {
        if (null != supportContext) {
            this.configKey = supportContext.getConfigKey();
        }
        return this.configKey;
    }

    /**
     * Reads the flag from the support context that init stores, so calling this before init fails
     * on the null field.
     */
    public Boolean isDebug() {
        return this.supportContext.isDebug();
    }

    /**
     * Waits for the initiation and returns the request config.
     */
    public RequestConfig getRequestConfig() {
        awaitInit();
        return requestConfig;
    }

    /**
     * Until the worker creates the environment, this falls back to the support context's own
     * environment.
     */
    public KSupportEnv.Environment getEnvironment() {
        if (null != this.environment) {
            return this.environment.getEnvironment();
        } else {
            return supportContext.getEnvironment();
        }
    }

    /**
     * Blocks until the initiation has finished.
     */
    private synchronized void awaitInit() {
        while (!this.initialized) {
            try {
                wait();
            } catch (Exception e) {
                BrowserLogger.warn("warn",e.toString());
            }
        }
    }
}
