package com.valretix.common.utils;

import android.util.Log;

/**
 * The SDK's log front over android.util.Log. Messages below the current level are dropped; the
 * level is set through ValretixAdsConfig.setLogLevel (0 lets everything through).
 */
public class Logger {

    private static final String DEFAULT_TAG = "ValretixAds";

    private static final int VERBOSE = 0;
    private static final int DEBUG = 1;
    private static final int INFO = 2;
    private static final int WARN = 3;
    private static final int ERROR = 4;

    private static volatile int level = INFO;

    private Logger() {
    }

    /**
     * Messages of a lower level than this are dropped: 0 verbose, 1 debug, 2 info, 3 warn,
     * 4 error.
     */
    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    public static void verbose(String tag, String msg) {
        if (level <= VERBOSE) {
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void debug(String msg) {
        debug(DEFAULT_TAG, msg);
    }

    public static void debug(String tag, String msg) {
        if (level <= DEBUG) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void info(String msg) {
        info(DEFAULT_TAG, msg);
    }

    public static void info(String tag, String msg) {
        if (level <= INFO) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void warn(String msg) {
        warn(DEFAULT_TAG, msg);
    }

    public static void warn(String tag, String msg) {
        if (level <= WARN) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public static void error(String msg) {
        error(DEFAULT_TAG, msg);
    }

    public static void error(String tag, String msg) {
        if (level <= ERROR) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static String getStackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }
}
