package com.dalnevia.libfilemng.search;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.fenlerel.android.AppContext;

/**
 * Schedules the app's daily background job ({@link SearchJobService}), which shows the due
 * notifications while the app is not in use. Scheduling again keeps the pending job.
 */
public final class SearchScheduler {

    private static final String TAG = "SearchScheduler";
    static final int JOB_ID = 0x5ea5c4;

    private SearchScheduler() {
    }

    public static void schedule() {
        Context context = AppContext.get();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return;
        }
        for (JobInfo pending : scheduler.getAllPendingJobs()) {
            if (pending.getId() == JOB_ID) {
                return;
            }
        }
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, SearchJobService.class))
                .setPeriodic(AlarmManager.INTERVAL_DAY)
                .setPersisted(false)
                .build();
        try {
            scheduler.schedule(job);
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot schedule the background job", e);
        }
    }
}
