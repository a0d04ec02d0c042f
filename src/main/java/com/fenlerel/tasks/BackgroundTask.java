package com.fenlerel.tasks;

import android.os.AsyncTask;

/**
 * AsyncTask without parameters. Subclasses do their work either in doInBackground() with
 * onPostExecute(), or in runInBackground() whose result goes to onPostExecute(Object); or it runs
 * the runnable it is given.
 */
public class BackgroundTask extends AsyncTask<Void, Void, Object> {
    private final Runnable work;

    protected BackgroundTask() {
        this(null);
    }

    public BackgroundTask(Runnable work) {
        this.work = work;
    }

    protected void doInBackground() {
        if (work != null)
            work.run();
    }

    protected Object runInBackground() {
        doInBackground();
        return null;
    }

    @Override
    protected final Object doInBackground(Void... params) {
        return runInBackground();
    }

    protected void onPostExecute() {
    }

    @Override
    protected void onPostExecute(Object result) {
        onPostExecute();
    }
}
