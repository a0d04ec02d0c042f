package com.dalnevia.office.ui;

import android.app.Activity;

/**
 * Work for the activity's UI thread: schedule runs doWork there, unless the activity is gone or
 * finishing by then.
 */
public abstract class UiTask implements Runnable {
    private final Activity activity;

    protected UiTask(Activity activity) {
        this.activity = activity;
    }

    protected abstract void doWork();

    public final void schedule() {
        if (activity != null)
            activity.runOnUiThread(this);
    }

    @Override
    public final void run() {
        if (activity == null || activity.isFinishing())
            return;
        doWork();
    }
}
