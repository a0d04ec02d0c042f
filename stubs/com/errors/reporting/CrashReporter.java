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
