/*
 * Writes debug and warning messages to the Android log under one fixed tag.
 */
package com.alnovan.droid.timesfree.common;

import android.util.Log;

public class Logger {

    private static final String TAG = "TimesFree";

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }

    public static void logWarning(String message) {
        Log.w(TAG, message);
    }
}
