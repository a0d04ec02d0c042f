package com.dalnevia.android.ui;

import android.util.Log;

/**
 * Development checks: a report is logged with its stack; nothing is thrown.
 */
public final class Debug
    {
    private static final String TAG = "Debug";

    private Debug()
        {
        }

    /** Reports (logs) when the condition holds. */
    public static void reportIf(boolean condition)
        {
        if (condition)
            {
            Log.w(TAG, "reported", new Throwable());
            }
        }
    
    /** Reports (logs) a place that should not be reached. */
    public static void fail()
        {
        reportIf(true);
        }
    
    /** Reports when the condition does not hold; returns the condition. */
    public static boolean check(boolean condition)
        {
        reportIf(!condition);
        return condition;
        }

    /** As check; the message tells what did not hold. */
    public static boolean check(boolean condition, String message)
        {
        if (!condition)
            {
            Log.w(TAG, message, new Throwable());
            }
        return condition;
        }

    /** Reports an error that was caught. */
    public static void report(Throwable error)
        {
        Log.w(TAG, "reported", error);
        }
    }
