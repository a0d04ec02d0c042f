package com.fenlerel.pdf.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFProgressListener;

/**
 * The engine's progress of a long piece of work, shown in a progress dialog: while the dialog
 * shows, the values the engine writes are copied into it ten times a second.
 */
public final class ProgressTracker extends PDFProgressListener
{
    private static final long INTERVAL_MS = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public ProgressTracker(final Dialog dialog) throws PDFError
    {
        if (dialog instanceof ProgressDialog)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!dialog.isShowing())
                        return;
                    ProgressDialog progressDialog = (ProgressDialog) dialog;
                    long max = getProgressMax();
                    if (max > 0)
                    {
                        progressDialog.setIndeterminate(false);
                        progressDialog.setMax((int) Math.min(max, Integer.MAX_VALUE));
                        progressDialog.setProgress((int) Math.min(getProgress(), max));
                    }
                    handler.postDelayed(this, INTERVAL_MS);
                }
            });
        }
    }
}
