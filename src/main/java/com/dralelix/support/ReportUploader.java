package com.dralelix.support;

import android.util.Log;

import com.dralelix.support.base.RequestConfig;
import com.galvano.browser.utils.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Uploads the records kept for one topic to the stats server, several a request, and deletes
 * each file once the server has taken it.
 */
public class ReportUploader {

    public static void log(String message) {
        if (ReportFiles.DEBUG) {
            Log.d("XPSupport", message);
        }
    }

    /**
     * The time in a record's file name, "<ms>_<n>"; 0 for a name that holds none.
     */
    public static long parseTimestamp(String fileName) {
        int end = fileName.indexOf('_');
        try {
            return Long.parseLong(end < 0 ? fileName : fileName.substring(0, end));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Posts the files oldest first, batchLimit records a request (at least one), one record a
     * line, to the server address with the table, the flags, the environment data in filesPath
     * and the report key (itself a query) as query parameters. Returns the number of files
     * uploaded, or -1 when a request failed; the files not uploaded stay for the next batch.
     */
    public int upload(String table, File[] files, Properties uploadConfig, String reportKey, int batchLimit,
                      String filesPath, int flags, RequestConfig config) {
        if (config.getServerUrl().isEmpty()) {
            return -1;
        }
        StringBuilder query = new StringBuilder("batch=").append(ReportSender.escape(table)).append("&flags=").append(flags);
        Properties environment = filesPath == null ? new Properties() : SamplingConfig.load(filesPath);
        for (String name : new TreeSet<String>(environment.stringPropertyNames())) {
            query.append('&').append(ReportSender.escape(name)).append('=').append(ReportSender.escape(environment.getProperty(name)));
        }
        if (reportKey != null && reportKey.length() > 0) {
            query.append('&').append(reportKey);
        }
        String url = config.getServerUrl() + (config.getServerUrl().indexOf('?') < 0 ? "?" : "&") + query;
        int timeout = Integer.parseInt(uploadConfig.getProperty("upload.timeout", String.valueOf(config.getTimeout())));

        File[] sorted = files.clone();
        Arrays.sort(sorted, new Comparator<File>() {
            @Override
            public int compare(File x, File y) {
                return Long.compare(parseTimestamp(x.getName()), parseTimestamp(y.getName()));
            }
        });
        int step = Math.max(1, batchLimit);
        int uploaded = 0;
        for (int start = 0; start < sorted.length; start += step) {
            File[] part = Arrays.copyOfRange(sorted, start, Math.min(sorted.length, start + step));
            StringBuilder body = new StringBuilder();
            try {
                for (File file : part) {
                    if (body.length() > 0) {
                        body.append('\n');
                    }
                    String record = CommonUtils.readFileToString(file.getPath());
                    if (record == null) {
                        throw new IOException("cannot read " + file);
                    }
                    body.append(record);
                }
                if (!ReportSender.post(url, body.toString(), timeout)) {
                    log("batch refused: " + table);
                    return -1;
                }
            } catch (IOException e) {
                log("batch failed: " + e);
                return -1;
            }
            for (File file : part) {
                file.delete();
            }
            uploaded += part.length;
        }
        log("uploaded " + uploaded + " records of " + table);
        return uploaded;
    }
}
