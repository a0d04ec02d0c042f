package com.dalnevia.office.fonts;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task again and again while the activity is open, each time after twice the last wait
 * (from 30 s up to 30 min), until stop().
 */
public final class RetryScheduler {
    private static final long FIRST_DELAY = 30000L;
    private static final long LONGEST_DELAY = 1800000L;

    private final Activity activity;
    private final Runnable task;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long delay = FIRST_DELAY;
    private final Runnable retry = new Runnable() {
        @Override
        public void run() {
            if (activity.isFinishing()) {
                return;
            }
            task.run();
            delay = Math.min(delay * 2, LONGEST_DELAY);
            handler.postDelayed(this, delay);
        }
    };

    public RetryScheduler(Activity activity, Runnable task) {
        this.activity = activity;
        this.task = task;
        handler.postDelayed(retry, delay);
    }

    public void stop() {
        handler.removeCallbacks(retry);
    }
}
