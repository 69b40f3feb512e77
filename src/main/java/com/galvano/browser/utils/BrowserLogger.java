/*
 * Routes log calls to android.util.Log behind one shared, changeable threshold and a fixed tag
 * prefix. The threshold comes from TabEnvironment when the class loads, and setLevel can replace
 * it. Each method compares the threshold with its own priority, turns a null message into an empty
 * string, adds the prefix to the tag, and returns Log's result, or 0 when the call is filtered
 * out. The format variants run String.format only after that check, so filtered calls do no
 * formatting.
 */
package com.galvano.browser.utils;

import android.util.Log;

import com.galvano.browser.env.TabEnvironment;

/**
 * Browser日志记录类
 */
public class BrowserLogger {

    /**
     * 记录级别
     */
    private static int level = Log.VERBOSE;

    /**
     * 标签一致性前缀
     */
    private static final String PREFIX_SCHEME = "XPBrowser: ";

    static {
        // Overwrites the VERBOSE field default as soon as the class loads, so the real starting
        // threshold is whatever TabEnvironment returns.
        setLevel(TabEnvironment.getLogLevel());
    }

    /**
     * 设置LOG级别
     */
    public static void setLevel(int newLevel) {
        // Any int is accepted, and a message passes when level is at most its priority. With
        // Log.WARN (5), warn and error calls are written, while debug (3) and info (4) return 0.
        level = newLevel;
    }

    /**
     * 记录DEBUG日志
     */
    public static int debug(String tag, String msg) {
        // A null message becomes an empty string so that Log always receives text.
        if (level <= Log.DEBUG) {
            if (msg == null) {
                msg = "";
            }
            return Log.d(PREFIX_SCHEME + tag, msg);
        }
        return 0;
    }

    /**
     * The same as debug.
     */
    public static int log(String tag, String msg) {
        // Alias of debug, with the same filtering and return value.
        return debug(tag, msg);
    }

    /**
     * 记录DEBUG日志
     */
    public static int debugFormat(String tag, String format, Object... args) {
        if (level <= Log.DEBUG) {
            // A format that does not fit its arguments throws here, but only when DEBUG passes the
            // threshold.
            String outputText = String.format(format, args);
            return Log.d(PREFIX_SCHEME + tag, outputText);
        }
        return 0;
    }

    /**
     * 记录ERROR日志
     */
    public static int errorWithException(String tag, Exception e, String msg) {
        if (level <= Log.ERROR) {
            if (msg == null) {
                msg = "";
            }
            // Passes the exception on to Log so that its stack trace follows the message.
            return Log.e(PREFIX_SCHEME + tag, msg, e);
        }
        return 0;
    }

    /**
     * 记录ERROR日志
     */
    public static int error(String tag, String msg) {
        if (level <= Log.ERROR) {
            if (msg == null) {
                msg = "";
            }
            return Log.e(PREFIX_SCHEME + tag, msg);
        }
        return 0;
    }

    /**
     * 记录ERROR日志
     */
    public static int errorFormat(String tag, String format, Object... args) {
        if (level <= Log.ERROR) {
            String outputText = String.format(format, args);
            return Log.e(PREFIX_SCHEME + tag, outputText);
        }
        return 0;
    }

    /**
     * 记录ERROR日志
     */
    public static int errorWithThrowable(String tag, String msg, Throwable throwable) {
        if (level <= Log.ERROR) {
            if (msg == null) {
                msg = "";
            }
            // Same as errorWithException, but it accepts any Throwable, including Errors.
            return Log.e(PREFIX_SCHEME + tag, msg, throwable);
        }
        return 0;
    }

    /**
     * 记录INFO日志
     */
    public static int info(String tag, String msg) {
        if (level <= Log.INFO) {
            if (msg == null) {
                msg = "";
            }
            return Log.i(PREFIX_SCHEME + tag, msg);
        }
        return 0;
    }

    /**
     * 记录INFO日志
     */
    public static int infoFormat(String tag, String format, Object... args) {
        if (level <= Log.INFO) {
            String outputText = String.format(format, args);
            return Log.i(PREFIX_SCHEME + tag, outputText);
        }
        return 0;
    }

    /**
     * 记录WARN日志
     */
    public static int warn(String tag, String msg) {
        if (level <= Log.WARN) {
            if (msg == null) {
                msg = "";
            }
            return Log.w(PREFIX_SCHEME + tag, msg);
        }
        return 0;
    }

    /**
     * 记录WARN日志
     */
    public static int warnFormat(String tag, String format, Object... args) {
        if (level <= Log.WARN) {
            String outputText = String.format(format, args);
            return Log.w(PREFIX_SCHEME + tag, outputText);
        }
        return 0;
    }

    /**
     * 记录WARN日志
     */
    public static int warnWithThrowable(String tag, String msg, Throwable throwable) {
        if (level <= Log.WARN) {
            if (msg == null) {
                msg = "";
            }
            return Log.w(PREFIX_SCHEME + tag, msg, throwable);
        }
        return 0;
    }

    /**
     * VERBOSE日志
     */
    public static int verbose(String tag, String msg) {
        // VERBOSE is Log's lowest standard priority (2), so this logs only while level is VERBOSE
        // or below.
        if (level <= Log.VERBOSE) {
            if (msg == null) {
                msg = "";
            }
            return Log.v(PREFIX_SCHEME + tag, msg);
        }
        return 0;
    }
}
