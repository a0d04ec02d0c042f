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

    public ProgressListener progressListener;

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
