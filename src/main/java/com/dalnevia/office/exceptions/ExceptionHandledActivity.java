package com.dalnevia.office.exceptions;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the editors' activities: an error the screen cannot handle itself is shown to the user
 * through {@link ErrorReporter} instead of ending the app.
 */
public abstract class ExceptionHandledActivity extends AppCompatActivity
{
	/** Reports the error to the user (ErrorReporter's dialog over this activity). */
	public void handleException(Throwable error)
	{
		ErrorReporter.report(this, error, null);
	}
}
