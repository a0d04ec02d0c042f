package com.fenlerel.pdf;

import android.util.Log;

/**
 * The engine's log, under the tag "PDF"; speed messages go to the verbose level.
 */
public final class PDFTrace {

    private static final String TAG = "PDF";

    private PDFTrace() {
    }

    public static boolean isLoggable(int level) {
        return Log.isLoggable(TAG, level);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }

    public static void speed(String msg) {
        Log.v(TAG, msg);
    }
}
