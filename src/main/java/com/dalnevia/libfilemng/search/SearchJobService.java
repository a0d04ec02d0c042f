package com.dalnevia.libfilemng.search;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.dalnevia.office.monetization.CustomNotification;
import com.dalnevia.office.monetization.EngagementNotification;

/**
 * The daily background job: shows at most one notification, the server's custom messages first,
 * else the engagement notification for a user who has not opened the app for a while.
 */
public class SearchJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        final Runnable done = new Runnable() {
            @Override
            public void run() {
                jobFinished(params, false);
            }
        };
        CustomNotification.createInstance().start(new Runnable() {
            @Override
            public void run() {
                EngagementNotification.createInstance().start(done, done);
            }
        }, done);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
