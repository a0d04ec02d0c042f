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

    /** Logs an error the caller recovers from. */
    /** Test builds log more and unlock diagnostics; this is not one. */
    public static final boolean testMode = false;

    public static void logException(Throwable e)
        {
        Log.e(TAG, "exception", e);
        }

    /** Logs when the condition does not hold; returns the condition. */
    public static boolean assertTrue(boolean condition)
        {
        return reportUnexpected(condition, "assertion failed");
        }

    /** As assertTrue; the message tells what did not hold. */
    public static boolean assertTrue(boolean condition, String message)
        {
        return reportUnexpected(condition, message);
        }

    /** A precondition: logged when it does not hold; returns it. */
    public static boolean require(boolean condition)
        {
        return assertTrue(condition);
        }

    /** Reports a call that should run on the main thread when it doesn't; returns the check. */
    public static boolean checkOnMainThread(boolean onMainThread)
        {
        return reportUnexpected(onMainThread, "not on the main thread");
        }

    public static boolean ensure(boolean condition)
        {
        return assertTrue(condition);
        }

    public static boolean check(boolean condition)
        {
        return assertTrue(condition);
        }

    /** Logs the message when the condition does not hold; returns the condition. */
    public static boolean reportUnexpected(boolean condition, String message)
        {
        if (!condition)
            Log.e(TAG, message, new IllegalStateException());
        return condition;
        }

    /** Logs when the condition holds (an unexpected state); returns the condition. */
    public static boolean reportIf(boolean condition)
        {
        if (condition)
            Log.e(TAG, "unexpected state", new IllegalStateException());
        return condition;
        }

    /** Reports that a place was reached that should not be. */
    public static void fail()
        {
        reportUnexpected(false, "failure");
        }

    public static void reportUnexpected()
        {
        fail();
        }

    public static boolean failIf(boolean condition)
        {
        return reportIf(condition);
        }

    public static boolean reportIfTrue(boolean condition)
        {
        return reportIf(condition);
        }

    public static void handleException(Throwable error)
        {
        reportError(error);
        }

    public static void reportError(Throwable error)
        {
        Log.e(TAG, "error", error);
        }

    public static void reportError(String message)
        {
        Log.e(TAG, message, new IllegalStateException());
        }

    /** Reports a failure the user should hear of: logged and shown (see showError). */
    public static void handleError(Throwable error)
        {
        showError(error);
        }

    /**
     * Whether a screen may be started now: not when it follows the previous start too closely (a
     * double tap). With report set, a refused start is logged.
     */
    public static boolean canStart(boolean report)
        {
        boolean blocked = com.fenlerel.util.ActivityUtils.isClickBlocked();
        if (blocked && report)
            Log.w(TAG, "start refused: too soon after the previous one");
        return !blocked;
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
