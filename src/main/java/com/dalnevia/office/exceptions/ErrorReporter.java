package com.dalnevia.office.exceptions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Log;

import com.fenlerel.android.AppContext;

/**
 * Reports errors: each is logged, and when an activity is given, its message is shown there in a
 * dialog (the listener hears when that dialog goes).
 */
public class ErrorReporter
    {
    private static final String TAG = "ErrorReporter";

    /**
     * An activity told when a full-screen message shown over it (an interstitial ad) is closed.
     */
    public interface ErrorListener
        {
        void onAdClosed();
        }
    private static final ErrorReporter INSTANCE = new ErrorReporter();

    protected ErrorReporter()
        {
        }

    public static ErrorReporter getInstance()
        {
        return INSTANCE;
        }

    public static void report(final Activity activity, final Throwable error, final DialogInterface.OnDismissListener listener)
        {
        Log.e(TAG, "error", error);
        if (activity == null)
            return;
        Runnable show = new Runnable()
            {
            @Override
            public void run()
                {
                if (activity.isFinishing())
                    return;
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setMessage(messageOf(error))
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
                if (listener != null)
                    dialog.setOnDismissListener(listener);
                dialog.show();
                }
            };
        if (Looper.myLooper() == Looper.getMainLooper())
            show.run();
        else
            AppContext.handler.post(show);
        }

    /** Tells the user that what was asked for is not available in this build. */
    public static void showError(Activity activity, DialogInterface.OnDismissListener listener)
        {
        report(activity, new UnsupportedOperationException(activity.getString(com.dalnevia.office.officeCommon.R.string.feature_not_supported_title)), listener);
        }

    /** As report above; the file and the text, when given, only go to the log. */
    public static void report(Activity activity, Throwable error, java.io.File file, String text)
        {
        if (file != null || text != null)
            Log.e(TAG, "while handling " + file + ": " + text);
        report(activity, error, (DialogInterface.OnDismissListener) null);
        }

    /** The text report() shows for the error; the file and the text, when given, only go to the log. */
    public static String getMessage(android.content.Context context, Throwable error, java.io.File file, String text)
        {
        if (file != null || text != null)
            Log.e(TAG, "while handling " + file + ": " + text);
        return messageOf(error);
        }

    /** As report above, shown over the fragment's activity (the editors' commands pass their viewer). */
    public static void report(android.support.v4.app.Fragment fragment, Throwable error)
        {
        report(fragment.getActivity(), error, (DialogInterface.OnDismissListener) null);
        }

    public static void reportException(android.support.v4.app.Fragment fragment, Throwable error)
        {
        report(fragment, error);
        }

    public static void reportFailure(Activity activity, Throwable error, DialogInterface.OnDismissListener listener)
        {
        report(activity, error, listener);
        }

    /** Shows the message in a dialog over the activity. */
    public static void reportMessage(Activity activity, String message)
        {
        report(activity, new Exception(message), (DialogInterface.OnDismissListener) null);
        }

    /**
     * Tells that the document storage (external storage) cannot be used now: shared over USB, or
     * not there.
     */
    public static class ErrorReportTask implements Runnable
        {
        private final Activity activity;
        private final DialogInterface.OnDismissListener listener;

        public ErrorReportTask(Activity activity, DialogInterface.OnDismissListener listener)
            {
            this.activity = activity;
            this.listener = listener;
            }

        @Override
        public void run()
            {
            int msg = android.os.Environment.MEDIA_SHARED.equals(android.os.Environment.getExternalStorageState())
                    ? com.dalnevia.office.officeCommon.R.string.shared_external_storage
                    : com.dalnevia.office.officeCommon.R.string.unavailable_external_storage;
            report(activity, new java.io.IOException(activity.getString(msg)), listener);
            }
        }

    static String messageOf(Throwable error)
        {
        if (error == null)
            return "";
        String msg = error.getLocalizedMessage();
        return msg != null ? msg : error.getClass().getSimpleName();
        }
    }
