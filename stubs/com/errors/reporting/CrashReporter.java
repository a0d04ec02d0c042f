package com.errors.reporting;

import android.util.Log;

/**
 * Crash reporting stand-in: there is no crash service here, so reports go to the Android log.
 */
public final class CrashReporter
    {
    private CrashReporter()
        {
        }

    /** A line of the trail that a later report would carry. */
    public static void log(String message)
        {
        Log.i("CrashReporter", message);
        }

    public static void report(Throwable t)
        {
        Log.e("CrashReporter", "reported", t);
        }

    /** The stack trace of t, as Throwable prints it. */
    public static void writeStackTrace(Throwable t, java.io.PrintWriter writer)
        {
        t.printStackTrace(writer);
        }
    }
