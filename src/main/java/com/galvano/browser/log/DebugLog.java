/*
 * Static logging helper that formats a message with the calling class, method and line plus the
 * process and thread ids. It prints that line to logcat when debugEnabled is set, and appends it
 * to a log file on external storage while either debugEnabled or writeEnabled is set. Both flags
 * come from marker files in a directory named after the app package on external storage.
 * refreshAsync reloads them through TaskExecutor. File writes are also handed to TaskExecutor, so
 * logAt returns without touching the disk, and the file is restarted once it passes 512 KiB.
 */
package com.galvano.browser.log;

import android.os.Environment;
import android.util.Log;

import com.galvano.browser.KApplication;
import com.galvano.browser.task.TaskExecutor;
import kk.cc.antivirus.process.ProcessChecker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DebugLog {
    /**
     * Every method here takes its own tag parameter, which shadows this field.
     */
    public static String tag = "xp_porting";
    public static boolean debugEnabled = false;
    public static boolean infoEnabled = false;
    /**
     * Starts true, so file logging is on before loadFlags ever runs; the presence of the write
     * marker file is what turns it off.
     */
    public static boolean writeEnabled = true;
    public static boolean warnEnabled = false;
    public static boolean errorEnabled = false;
    public static boolean fatalEnabled = false;
    public static boolean traceEnabled = false;

    public static boolean sqlEnabled = false;
    public static boolean networkEnabled = false;
    public static boolean dumpEnabled = false;
    public static boolean timingEnabled = false;
    public static boolean uiEnabled = false;
    
    static void refreshFlags() {
        loadFlags();
    }
    
    private static void loadFlags() {
        // The markers are <external storage>/<package name>/debug and /write; only whether each
        // file exists is checked, never its content.
        File debugFile = new File(Environment.getExternalStorageDirectory(), KApplication.getInstance().getPackageName() + "/debug");
        File writeFile = new File(Environment.getExternalStorageDirectory(), KApplication.getInstance().getPackageName() + "/write");
        // The two markers work in opposite senses: a debug file switches logcat output on, while a
        // write file switches file output off.
        if (debugFile.exists()) {
            debugEnabled = true;
        } else {
            debugEnabled = false;
        }
        if (writeFile.exists()) {
            writeEnabled = false;
        } else {
            writeEnabled = true;
        }
    }
    
    /**
     * Hands loadFlags to TaskExecutor and returns at once, so the flags change some time later;
     * messages logged before then use the previous values.
     */
    public static void refreshAsync() {
        TaskExecutor.post(2, new Runnable() {
            @Override
            public void run() {
                refreshFlags();
            }
        });
    }

    /**
     * Read once when the class loads; the thread id, by contrast, is read fresh on every call.
     */
    private static int pid = android.os.Process.myPid();
    public static void log(String tag, String msg) {
        logAt(tag, msg, 1);
    }

    /**
     * offset counts the wrapper frames between the real caller and logAt; frame 0 is logAt, so the
     * caller sits at stacks[offset + 1]. Example: Foo.bar calls log, log calls logAt with offset
     * 1, and stacks[2] is Foo.bar.
     */
    public static void logAt(String tag, String msg, int offset) {
        if (debugEnabled || writeEnabled) {
            try {
                StackTraceElement[] stacks = new Throwable().getStackTrace();
                String className = null;
                String methodName = null;
                int line = 0;
                // Guards the index; if the stack is too short, the location prints as
                // null:null:ln0.
                if (stacks.length >= (offset + 2)) {
                    StackTraceElement st = stacks[offset+1];
                    className = st.getClassName();
                    // Keeps only the simple name, so com.galvano.browser.Foo becomes Foo.
                    String[] clzs = className.split("\\.");
                    if (clzs.length > 0) {
                        className = clzs[clzs.length - 1];
                    }
                    methodName = st.getMethodName();
                    line = st.getLineNumber();
                }
                // Produces, for example, [Foo:bar:ln42] loaded (pid: 1234, tid: 1240).
                String log = String.format("[%s:%s:ln%d] %s (pid: %d, tid: %d)", className, methodName, line, msg, pid, android.os.Process.myTid());
                if (debugEnabled) {
                    Log.i(tag, log);
                }
                // The file line is tagged UI when ProcessChecker.isMainProcess returns true and
                // NUI otherwise, and it is always written at level v, whichever public method was
                // called.
                String feature = ProcessChecker.isMainProcess() ? "UI" : "NUI";
                writeLogAsync("v", feature, tag, log );
            } catch (Throwable e) {
                Log.i(tag, msg);	
            }
        }
    }

    /**
     * The same output as log: logcat when debugEnabled, the log file when writeEnabled.
     */
    public static void debug(String tag, String msg) {
        logAt(tag, msg, 1);
    }

    public static void error(String tag, String msg) {
        // Takes the same path as log, so the file line is tagged V and logcat receives it at info
        // level.
        logAt(tag, msg, 1);
    }

    /**
     * Goes only to logcat, with the stack trace, and only when debugEnabled is set; it never
     * writes to the file.
     */
    public static void logException(String tag, String msg, Throwable t) {
        if (debugEnabled) {
            Log.d(tag, msg, t);
        }

    }

    /**
     * Uses the fixed logcat tag show and folds the given tag into the message, as in Net : done.
     */
    public static void logShow(String tag, String msg) {
        if (debugEnabled) {
            Log.d("show", tag + " : " + msg);
        }
    }

    private static void writeLogAsync(final String leve,final String feature, final String tag, final String msg){
        TaskExecutor.post(2, new Runnable() {
            @Override
            public void run() {
                writeToFile(leve , feature , tag ,msg);
            }
        });
    }
    
    /**
     * Opens, appends and closes the file for each line, so nothing stays open between calls.
     */
    private static void writeToFile(String leve, String feature, String str1, String str2) {
        FileOutputStream outputStream = null;
        PrintWriter logwriter = null;
        try {
            outputStream = null;
            final String logFileName = "xplog.log";
            File text = getLogFile(logFileName);
            if (text == null) {
                return ;
            }
            // Once the file exceeds 512 * 1024 = 524288 bytes it is deleted and the append below
            // creates a fresh one, so older lines are lost rather than rotated.
            if (text.exists() && text.length() > 512 * 1024) {
                text.delete();
            }
            outputStream = new FileOutputStream(text, true);
            if (outputStream != null) {
                String time = formatTime(0);
                logwriter = new PrintWriter(outputStream);
                // Each line is the time, a space, the level letter joined to the feature, a space,
                // the tag, ::: and the message, as in <time> VUI xp_porting:::[Foo:bar:ln42]
                // loaded. A \r precedes println's separator, and a level not listed here writes
                // nothing.
                if (leve.equals("e")) {
                    logwriter.println(time + " E"+ feature + " " + str1 + ":::" + str2 + "\r");
                } else if (leve.equals("d")) {
                    logwriter.println(time + " D" + feature+ " " + str1 + ":::" + str2 + "\r");
                }  else if (leve.equals("i")) {
                    logwriter.println(time + " I" + feature+ " " + str1 + ":::" + str2 + "\r");
                } else if (leve.equals("w")) {
                    logwriter.println(time + " W" + feature+ " " + str1 + "::: " + str2 + "\r");
                } else if (leve.equals("v")) {
                    logwriter.println(time + " V" + feature+ " " + str1 + ":::" + str2 + "\r");
                } else if (leve.equals("f")) {
                    logwriter.println(time + " F" + feature+ " " + str1 + ":::" + str2 + "\r");
                }
                logwriter.flush();
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (Exception d) {
            d.printStackTrace();
        } finally {
            try {
                if (outputStream != null)
                    outputStream.close();
                if (logwriter != null)
                    logwriter.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return;
    }
    
    public static String formatTime(long timestamp) {
        // A new SimpleDateFormat is built on each call, because instances are not thread-safe and
        // this runs from background tasks. Milliseconds follow a colon, as in 12:30:05:042.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.ENGLISH);
        // Zero or a negative value means the current time.
        if (timestamp > 0) {
            return sdf.format(new Date(timestamp));
        }
        return sdf.format(new Date());
    }

    /**
     * Returns null when external storage is not mounted or the package directory cannot be
     * created; writeToFile then drops the line.
     */
    private static File getLogFile(String logFileName) {
        File logFile = null;
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            File sdCardDir = Environment.getExternalStorageDirectory();
            String currentLogPath = sdCardDir + "/" + KApplication.getInstance().getPackageName();
            File logDir = new File(currentLogPath);
            if (logDir == null || !logDir.exists()) {
                Log.i("Log", "logDir does not exists! create it");
                if (logDir != null && !logDir.mkdirs()) {
                    return null;
                }
            }
            logFile = new File(currentLogPath, logFileName);
        }
        return logFile;
    }
}
