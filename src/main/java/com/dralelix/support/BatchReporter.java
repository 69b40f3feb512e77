/*
 * Uploads cached report files from two topic directories in the background. It is started either
 * by tryReport or by a one-shot Timer that sets itself up again after each run. tryReport checks
 * that the client is initialised and that no upload is running. reportBatch then asks shouldReport
 * whether the interval has passed or a topic holds enough files; if so, it stamps the time in the
 * ReportTimeStore and submits an upload task to TaskExecutor. The running flag is checked and set
 * under runLock, so at most one upload task runs per instance, and timerLock guards the single
 * timer. Before init, tryReport returns at once because config is still null.
 */
package com.dralelix.support;

import android.content.Context;
import android.util.Log;

import com.galvano.browser.task.TaskExecutor;

import java.io.File;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Uploads cached report files in batches and prunes the oldest ones.
 */
public class BatchReporter {

    /**
     * Added to the time left before the next timer run, so the timer fires a little after the
     * interval ends; e.g. a 60000 ms interval with 20000 ms elapsed gives 40000 + 5000 = 45000 ms.
     */
    public static int delayMillis = 5000; // 5 sec
    /**
     * A topic directory holding this many files triggers a report before the interval has passed.
     */
    public static int fileCountThreshold = 30; // 30 files

    /**
     * Orders entries oldest first by the time stamp parsed from the file name, so the priority
     * queue in pruneOldFiles polls the oldest file first.
     */
    public static Comparator<FileEntry> ageComparator = new Comparator<FileEntry>() {
        @Override
        public int compare(final FileEntry entryX, final FileEntry entryY) {
            return Long.compare(entryX.getTimestamp(), entryY.getTimestamp());
        }
    };

    private SupportClient config = null;

    private SamplingConfig samplingConfig = null;

    private ReportUploader uploader = new ReportUploader();

    private ReportTimeStore timestampStore = null;

    /**
     * Copied from the sampling config in init and passed unchanged to every upload, as is flags.
     */
    private int mode = -1;

    private int flags = 0;

    // files directory.
    private String filesPath = null;

    private String reportKey = null;

    /**
     * True while an upload task is queued or running; it is written only under runLock and cleared
     * in the task's finally block.
     */
    private volatile boolean running = false;

    private final Object runLock = new Object();

    private Context context = null;

    private Timer timer = null;
    private TimerTask timerTask = null;
    private final Object timerLock = new Object();


    public boolean init(SupportClient config, Context context, SamplingConfig samplingConfig, String reportKey,
                        ReportTimeStore timestampStore) {

        this.context = context;
        this.samplingConfig = samplingConfig;

        this.config = config;
        mode = this.samplingConfig.getMode();
        flags = this.samplingConfig.getFlags();

        if (null != context.getFilesDir()) {
            filesPath = context.getFilesDir().getAbsolutePath()
                    + "/";
            filesPath += this.config.getEnvironment().getDataFile();
        }
        this.reportKey = reportKey;
        this.timestampStore = timestampStore;

        return true;
    }

    /**
     * Returns without doing anything while the client is not initialised or an upload is running;
     * reportBatch checks running again under the lock before it starts a task.
     */
    public void tryReport() {
        if (null == this.config || !this.config.isInited()) {
            return;
        }

        synchronized (runLock) {
            if (running) {
                return;
            }
        }
        reportBatch();
    }

    /**
     * Records the start time before submitting the task, so the next interval counts from now. The
     * pending timer is then dropped, and scheduleTimer sets a fresh one from the updated time.
     * When no report is due, scheduleTimer keeps any timer that already exists.
     */
    protected void reportBatch() {
        if (shouldReport()) {
            synchronized (runLock) {
                if (!running) {
                    if (null != timestampStore)
                        timestampStore.setLastBatchReportTime(System.currentTimeMillis());
                    startReporting();
                }
            }
            cancelTimer();
        }
        scheduleTimer();
    }

    /**
     * Without a timestamp store the elapsed time is zero, so only the file count can trigger a
     * report. The Wi-Fi interval is used whatever the network type; e.g. with a 600000 ms interval
     * and the last report 700000 ms ago, it returns true without counting files.
     */
    private boolean shouldReport() {
        long now = System.currentTimeMillis();
        long lastBatchReportTime = 0;
        if (timestampStore != null) {
            lastBatchReportTime = timestampStore
                    .getLastBatchReportTime();
        } else {
            lastBatchReportTime = now;
        }

        long reportInterval = this.config.getEnvironment().getWifiInterval();
        if (now - lastBatchReportTime >= reportInterval) {
            return true;
        }

        for (int topic = 0; topic < 2; ++topic) {
            int fileCount = ReportFiles.countFiles(context, topic, this.config.getEnvironment().getCacheDirName());
            if (fileCount >= fileCountThreshold) {
                return true;
            }
        }
        return false;
    }

    /**
     * The unlocked null check is a quick exit; the second check under timerLock keeps two callers
     * from both creating a timer. A negative delay leaves no timer, so further reports then wait
     * for an outside call to tryReport.
     */
    private void scheduleTimer() {
        if (timer != null) {
            return;
        }
        long runInMs = computeDelay();
        if (runInMs < 0) {
            return;
        }

        synchronized (timerLock) {
            if (timer != null) {
                return;
            }
            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // The task clears its own timer first, so that the scheduleTimer call after
                    // tryReport is not stopped by the non-null timer check and can schedule the
                    // next run.
                    cancelTimer();
                    tryReport();
                    scheduleTimer();
                }
            };
            timer.schedule(timerTask, runInMs);
        }
    }

    /**
     * Returns the delay until the next batch, or -1 when the network type has no interval.
     */
    private long computeDelay() {
        // Type 2 uses the Wi-Fi interval and types 4, 8 and 16 use the mobile interval; any other
        // type returns -1, and no timer is set.
        int networkType = NetworkUtils.getNetworkType(context);
        long interval = 0;

        switch (networkType) {
            case 2:
                interval = this.config.getEnvironment().getWifiInterval();
                break;

            case 4:
            case 8:
            case 16:
                interval = this.config.getEnvironment().getMobileInterval();
                break;

            default:
                return -1;
        }

        // Without a store the elapsed time is zero, so the full interval plus delayMillis is
        // waited.
        long diff = null == timestampStore ? 0 : System.currentTimeMillis() - timestampStore.getLastBatchReportTime();

        long timeLeft = interval - diff;
        timeLeft += delayMillis;

        // When the report is overdue by more than delayMillis, a full interval is waited rather
        // than firing at once; e.g. a 60000 ms interval with 70000 ms elapsed gives -10000 + 5000
        // = -5000, so 60000 is returned.
        if (timeLeft <= 0) {
            timeLeft = interval;
        }

        return timeLeft;
    }

    /**
     * Cancels and drops both the task and the timer under timerLock, so that scheduleTimer can
     * create new ones; a field that is already null is left alone.
     */
    private void cancelTimer() {
        if (ReportFiles.DEBUG) {
            Log.d("XPSupport", "clear batch timer");
        }

        synchronized (timerLock) {
            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }

            if (timer != null) {
                timer.purge();
                timer.cancel();
                timer = null;
            }
        }
    }

    /**
     * Returns null while no sampling config has been set, which is the case until init runs.
     */
    private String getTableName(int userTable) {
        if (null == this.samplingConfig) {
            return null;
        }

        return this.samplingConfig.getTableName(userTable);
    }

    /**
     * Marks running before submitting, so tryReport calls made while the task waits in the
     * executor return early; the finally block clears the flag even when an upload throws.
     */
    private void startReporting() {
        synchronized (runLock) {
            running = true;
        }
        TaskExecutor.execute(3, new Runnable() {

            @Override
            public void run() {
                try {
                    ReportUploader.log(" BATCH REPORTER STARTED ........");
                    for (int topic = 0; topic < 2; ++topic) {

                        pruneOldFiles(topic);

                        // Topic 0 is always reported, the other topic only on Wi-Fi.
                        if (topic == 0 || NetworkUtils.isWifiConnected(context)) {

                            // A missing or empty directory moves on to the next topic, while an
                            // upload result of -1 stops the loop and leaves the other topic for
                            // the next batch.
                            int ret = -1;
                            File directory = ReportFiles.getTopicDir(context, topic, BatchReporter.this.config.getEnvironment().getCacheDirName());
                            if (null != directory) {

                                File[] files = directory.listFiles();
                                if (null == files || 0 == files.length) {
                                    continue;
                                }

                                ReportUploader.log(" -> ICH DIR : " + directory.getAbsolutePath());

                                // A client that is no longer initialised also yields -1, which
                                // ends the loop.
                                if (null == BatchReporter.this.config || !BatchReporter.this.config.isInited()) {
                                    ret = -1;
                                } else if (BatchReporter.this.config.isDebug()) {
                                    // Debug mode uploads with an empty table name instead of the
                                    // topic's table name.
                                    ret = BatchReporter.this.uploader.upload("", files, BatchReporter.this.samplingConfig
                                                    .getUploadConfig(), BatchReporter.this.reportKey, BatchReporter.this.mode,
                                            BatchReporter.this.filesPath, BatchReporter.this.flags, BatchReporter.this
                                                    .config.getRequestConfig());
                                } else {

                                    ret = BatchReporter.this.uploader.upload(BatchReporter.this.getTableName(topic),
                                            files, BatchReporter.this.samplingConfig.getUploadConfig(), BatchReporter.this.reportKey, BatchReporter.this.mode,
                                            BatchReporter.this.filesPath, BatchReporter.this.flags, BatchReporter.this.config.getRequestConfig());
                                }

                                if (ret == -1) {
                                    break;
                                }
                            }
                        }
                    }
                } finally {
                    synchronized (runLock) {
                        running = false;
                    }
                }
            }
        });
    }

    /**
     * Does nothing until the directory holds at least getMaxFileCount entries. Then the oldest
     * getPruneCount regular files are deleted; e.g. with a maximum of 100 and a prune count of 20,
     * a directory of 100 files loses the 20 files with the smallest parsed time stamps.
     * Subdirectories count toward the limit but are never queued or deleted.
     */
    void pruneOldFiles(int topic) {
        File directory = ReportFiles.getTopicDir(context, topic, BatchReporter.this.config.getEnvironment().getCacheDirName());
        if (null == directory) {
            return;
        }

        File[] files = directory.listFiles();
        if (files == null || files.length < BatchReporter.this.config.getEnvironment().getMaxFileCount()) {
            return;
        }

        // Delete the oldest files once the file limit is reached
        PriorityQueue<FileEntry> fileHeap;
        // The maximum file count is only the starting capacity; the queue grows to hold every
        // regular file.
        fileHeap = new PriorityQueue<FileEntry>(
                BatchReporter.this.config.getEnvironment().getMaxFileCount(), ageComparator);

        for (File file : files) {
            if (!file.isFile()) {
                continue;
            }
            long timestamp = ReportUploader.parseTimestamp(file.getName());
            FileEntry fileEntry = new FileEntry(timestamp, file);
            fileHeap.add(fileEntry);
        }

        for (int i = BatchReporter.this.config.getEnvironment().getPruneCount(); i > 0; --i) {
            FileEntry entry = fileHeap.poll();
            if (entry == null) {
                break;
            }
            entry.getFile().delete();
        }
    }

    /**
     * Cached file and its time stamp.
     */
    public class FileEntry {
        private long timestamp;
        private File file;

        public FileEntry(long timestamp, File file) {
            this.timestamp = timestamp;
            this.file = file;
        }

        /**
         * Time stamp parsed from the file name.
         */
        public long getTimestamp() {
            return timestamp;
        }

        /**
         * The cached file.
         */
        public File getFile() {
            return file;
        }
    }

}
