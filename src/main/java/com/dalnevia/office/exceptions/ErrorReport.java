package com.dalnevia.office.exceptions;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.fenlerel.util.ActivityUtils;

/**
 * A report of one error that the user sends on (as text through the share sheet).
 */
public class ErrorReport
    {
    private final ErrorReporter reporter;
    private Throwable error;

    public ErrorReport(ErrorReporter reporter)
        {
        this.reporter = reporter;
        }

    public void setError(Throwable error)
        {
        this.error = error;
        }

    /** Offers the report (message and stack trace) to the apps that send text. */
    public void send(Activity activity)
        {
        String text = error == null ? "" : Log.getStackTraceString(error);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, ErrorReporter.messageOf(error));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        ActivityUtils.startSafely(activity, Intent.createChooser(intent, null));
        }
    }
