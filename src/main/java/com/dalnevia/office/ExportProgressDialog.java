package com.dalnevia.office;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.dalnevia.office.officeCommon.R;

/**
 * Shows the progress (0..100) of an export into fileName. While waiting (for example for a
 * download to finish) the bar runs without a value. With runInBackground the dialog offers a
 * button that closes it and lets the export go on: progressListener hears of that.
 */
public class ExportProgressDialog extends ProgressDialog {

    /** Hears when the user sends the export to the background. */
    public interface ProgressListener {
        void onRunInBackground();
    }

    /** Hears when the user closes the dialog with its cancel button (see the two-argument constructor). */
    public interface Listener {
        void onClosed();
    }

    public ProgressListener progressListener;
    public Listener listener;

    /**
     * A dialog with an OK button (that only closes it, for the end of the export) and a cancel
     * button that tells listener.
     */
    public ExportProgressDialog(Activity activity, String fileName) {
        this(activity, fileName, false);
        setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(android.R.string.ok), (DialogInterface.OnClickListener) null);
        setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null)
                    listener.onClosed();
            }
        });
    }

    public ExportProgressDialog(Activity activity, String fileName, boolean runInBackground) {
        super(activity);
        setTitle(fileName);
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        setMax(100);
        if (runInBackground) {
            setButton(DialogInterface.BUTTON_NEUTRAL, activity.getString(R.string.run_in_background), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (progressListener != null)
                        progressListener.onRunInBackground();
                }
            });
        }
    }

    public void setWaiting(boolean waiting) {
        setIndeterminate(waiting);
    }

    public void updateProgress(int progress) {
        setIndeterminate(false);
        setProgress(progress);
    }
}
