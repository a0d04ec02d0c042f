package com.dalnevia.android.ui;

import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.fenlerel.android.AppContext;

/**
 * Checks and error reporting shared by the UI code: a failed check is logged with its stack and
 * the caller goes on (each check returns what it checked).
 */
public final class UiUtils
    {
    private static final String TAG = "UiUtils";

    private UiUtils()
        {
        }

    /** Logs when the condition does not hold; returns the condition. */
    public static boolean assertTrue(boolean condition)
        {
        if (!condition)
            Log.e(TAG, "assertion failed", new IllegalStateException());
        return condition;
        }

    public static boolean ensure(boolean condition)
        {
        return assertTrue(condition);
        }

    /** Logs when the condition holds (an unexpected state); returns the condition. */
    public static boolean reportIf(boolean condition)
        {
        if (condition)
            Log.e(TAG, "unexpected state", new IllegalStateException());
        return condition;
        }

    public static boolean failIf(boolean condition)
        {
        return reportIf(condition);
        }

    public static boolean reportIfTrue(boolean condition)
        {
        return reportIf(condition);
        }

    public static void reportError(Throwable error)
        {
        Log.e(TAG, "error", error);
        }

    public static void logError(Throwable error)
        {
        Log.w(TAG, "error", error);
        }

    /** Logs the error and shows its message to the user. */
    public static void showError(final Throwable error)
        {
        Log.e(TAG, "error shown", error);
        final AppContext app = AppContext.get();
        if (app == null || error == null)
            return;
        Runnable show = new Runnable()
            {
            @Override
            public void run()
                {
                String msg = error.getLocalizedMessage();
                Toast.makeText(app, msg != null ? msg : error.toString(), Toast.LENGTH_LONG).show();
                }
            };
        if (Looper.myLooper() == Looper.getMainLooper())
            show.run();
        else
            AppContext.handler.post(show);
        }
    }
