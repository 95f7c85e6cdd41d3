package com.dravavo.core;

import android.util.Log;

/**
 * The SDK's log, written to android.util.Log. The long and short names are the same levels.
 */
public class Logger {

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }

    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }
}
