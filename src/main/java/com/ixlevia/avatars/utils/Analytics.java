/*
 * Sends events, exceptions and debug messages to the Android log, at info, error and debug level
 * respectively.
 */
package com.ixlevia.avatars.utils;

import android.util.Log;

import java.util.Arrays;
import java.util.Map;

/**
 * Events go to the log.
 */
public class Analytics {

    private static final String TAG = "Analytics";

    public static void logEvent(String event, String... params) {
        // Varargs are printed in bracket form, so logEvent("open", "a", "b") logs "open [a, b]".
        Log.i(TAG, event + " " + Arrays.toString(params));
    }

    public static void logEvent(String event, Map<String, String> params) {
        Log.i(TAG, event + " " + params);
    }

    public static void logEventWithParams(String event, Map<String, String> params) {
        // Gives the same output as logEvent with a map.
        logEvent(event, params);
    }

    public static void logException(String tag, Throwable throwable) {
        // The log line carries the throwable's toString, followed by its stack trace.
        Log.e(tag, throwable.toString(), throwable);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
