// Stand-in for the Tencent Bugly crash-report SDK's com.tencent.bugly.crashreport.CrashReport (its
// service is not reachable here): records each uncaught exception to a file under the app's
// files/crashreport folder, then hands it on to the handler that was installed before.
// Only the members this program calls.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class CrashReport {
    private static final String TAG = "CrashReport";
    private static boolean sInitialized;

    public static synchronized void initCrashReport(Context context, final String appId,
            final boolean isDebug) {
        if (sInitialized) {
            return;
        }
        sInitialized = true;
        final File dir = new File(context.getApplicationContext().getFilesDir(), "crashreport");
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                write(dir, appId, thread, error);
                if (isDebug) {
                    Log.e(TAG, "Crash in " + thread.getName(), error);
                }
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                }
            }
        });
    }

    private static void write(File dir, String appId, Thread thread, Throwable error) {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return;
        }
        long now = System.currentTimeMillis();
        File file = new File(dir, "crash_" + now + ".txt");
        try (PrintWriter out = new PrintWriter(new FileWriter(file))) {
            out.println("app: " + appId);
            out.println("time: " + now);
            out.println("thread: " + thread.getName());
            error.printStackTrace(out);
        } catch (IOException e) {
            Log.w(TAG, "Cannot write " + file, e);
        }
    }
}
