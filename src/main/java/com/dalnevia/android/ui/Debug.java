package com.dalnevia.android.ui;

import android.util.Log;

/**
 * Development checks. A failed check is logged with its stack and the check's result is returned,
 * so callers can branch on it ("if (!Debug.check(x)) return;"); nothing is thrown.
 */
public final class Debug
    {
    private static final String TAG = "Debug";

    private Debug()
        {
        }

    public static boolean check(boolean condition)
        {
        return check(condition, null);
        }

    public static boolean check(boolean condition, String message)
        {
        if (!condition)
            {
            Log.w(TAG, "check failed" + (message != null ? ": " + message : ""), new Throwable());
            }
        return condition;
        }

    public static void fail()
        {
        check(false);
        }

    public static void report(Throwable t)
        {
        Log.w(TAG, t);
        }

    /** Reports (logs) when the condition holds. */
    public static void reportIf(boolean condition)
        {
        if (condition)
            {
            Log.w(TAG, "reported", new Throwable());
            }
        }
    }
