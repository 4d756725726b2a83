/*
 * Static wrappers over android.util.Log under the caller's tag: log writes at info level, debug at
 * debug level, and error and logError both at error level.
 */
package com.ralrovo.acr.utils;

import android.util.Log;

/**
 * Writes the app's diagnostic messages to the Android log.
 */
public class DebugLogger {
    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }
}
