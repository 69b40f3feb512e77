/*
 * Writes device and app details to dinfo.log, in a folder named after the package on external
 * storage. When the folder can neither be found nor created, it returns without writing. Any
 * exception while writing is logged through DebugLog, and the writer is closed either way.
 */
package com.galvano.browser.log;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.galvano.browser.KApplication;
import com.galvano.browser.env.AppEnvUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * Writes dinfo.log, the app and device details that go with the logs, next to DebugLog's
 * xplog.log.
 */
public class LogInitializer {

    public static void init() {
        Context context = KApplication.getInstance();
        File dir = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
        // Goes on only when the folder already exists or mkdirs creates it.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return;
        }
        PrintWriter writer = null;
        try {
            // Append is false, so each call replaces the previous file.
            writer = new PrintWriter(new FileOutputStream(new File(dir, "dinfo.log"), false));
            writer.println("time: " + DebugLog.formatTime(0));
            writer.println("version: " + AppEnvUtils.getVersionName() + " (" + AppEnvUtils.getVersionCode() + ")");
            writer.println("model: " + AppEnvUtils.getDeviceModel());
            writer.println("android: " + AppEnvUtils.getOsVersion() + " (sdk " + Build.VERSION.SDK_INT + ")");
            writer.println("build: " + AppEnvUtils.getBuildFingerprint());
            writer.println("locale: " + AppEnvUtils.getLocale());
            // Available memory comes first and total memory second, both in MB.
            writer.println("memory: " + AppEnvUtils.getAvailMemoryMb(context) + " of "
                    + AppEnvUtils.getTotalMemoryMb(context) + " MB free");
            writer.flush();
        } catch (Exception e) {
            DebugLog.log("LogInitializer", e.toString());
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }
}
