package com.dalnevia.office.logging;

import android.util.Log;

/**
 * Logging stand-in for the app's remote log collector: writes to the Android log only.
 */
public final class AppLogger
    {
    private AppLogger()
        {
        }

    public static void log(int priority, String tag, String message)
        {
        Log.println(priority, tag, message);
        }

    public static void logError(String tag, String message, Throwable error)
        {
        Log.e(tag, message, error);
        }
    }
