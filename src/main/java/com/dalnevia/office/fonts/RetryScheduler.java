package com.dalnevia.office.fonts;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fenlerel.android.AppContext;

/**
 * Runs a task on the screen again once the fonts changed: each time the fonts download
 * (FontsDownloadRunnable) ends, until stop(). start() also runs it once at once.
 */
public final class RetryScheduler extends BroadcastReceiver
{
    private final Activity activity;
    private final Runnable task;
    private boolean registered;

    public RetryScheduler(Activity activity, Runnable task)
    {
        this.activity = activity;
        this.task = task;
        AppContext.get().registerReceiver(this, new IntentFilter("com.dalnevia.office.fonts.FontsDownloadListener.state"));
        registered = true;
    }

    public void start()
    {
        run();
    }

    public synchronized void stop()
    {
        if (registered) {
            registered = false;
            AppContext.get().unregisterReceiver(this);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // the download's end comes without the "running" extra
        if (!intent.getBooleanExtra("running", false))
            run();
    }

    private void run()
    {
        if (activity == null || activity.isFinishing())
            return;
        activity.runOnUiThread(task);
    }
}
