/*
 * Writes to android.util.Log only while one static flag is on. Every overload checks that flag
 * first, and init sets it and creates the shared instance.
 */
package com.dorririx.android.utils;

import android.util.Log;

public class Logger {
    public static final String TAG = "AppLogger";

    /**
     * Defaults to true, so logging stays on until init is called with false.
     */
    private static boolean DEBUG_MODE = true;

    public static Logger instance;

    public static void init(boolean log) {
        DEBUG_MODE = log;

        instance = new Logger();
    }

    public static final void error(final String tag, final String message) {
        if (DEBUG_MODE) Log.e(tag, message);
    }

    public static final void error(final String message) {
        if (DEBUG_MODE) Log.e(TAG, message);
    }

    public static final void info(final String tag, final String message) {
        if (DEBUG_MODE) Log.i(tag, message);
    }

    public static final void info(final String message) {
        if (DEBUG_MODE) Log.i(TAG, message);
    }

    public static final void debug(final String tag, final String message) {
        if (DEBUG_MODE) Log.d(tag, message);
    }

    public static final void debug(final String message) {
        if (DEBUG_MODE) Log.d(TAG, message);
    }

    public static final void warn(final String tag, final String message) {
        if (DEBUG_MODE) Log.w(tag, message);
    }

    public static final void warn(final String message) {
        if (DEBUG_MODE) Log.w(TAG, message);
    }

    /**
     * Unlike the other two-argument overloads, this puts TAG in front of the given tag and passes
     * the throwable to Log. For example, tag "Net" logs under "AppLoggerNet" with the stack trace.
     */
    public static void error(String tag, Throwable ex) {
        if (DEBUG_MODE) Log.e(TAG + tag, "Exception occurred:", ex);
    }
}
