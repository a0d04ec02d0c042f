package com.dalnevia.libfilemng;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * A "please wait" spinner queued before a step that takes time (an archive to open, a permission
 * to ask). It steps aside at once so the queue goes on to that step; the spinner stays until the
 * activity moves on or the dialog is closed.
 */
public class LoadingDialog extends BaseLaunchDialog {
    private ProgressDialog progress;

    @Override
    public void show(Activity activity) {
        if (!activity.isFinishing()) {
            progress = new ProgressDialog(activity);
            progress.setIndeterminate(true);
            progress.setCancelable(true);
            progress.setMessage(activity.getString(R.string.loading));
            progress.show();
            ProgressDialog shown = progress;
            activity.getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (shown.isShowing() && !activity.isFinishing())
                        shown.dismiss();
                }
            }, 1000);
        }
        // The next queued step follows at once.
        notifyListener(false);
    }

    @Override
    public void dismiss() {
        if (progress != null && progress.isShowing())
            progress.dismiss();
        notifyListener(false);
    }
}
