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

    static String messageOf(Throwable error)
        {
        if (error == null)
            return "";
        String msg = error.getLocalizedMessage();
        return msg != null ? msg : error.getClass().getSimpleName();
        }
    }
