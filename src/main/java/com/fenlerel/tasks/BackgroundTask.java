package com.fenlerel.tasks;

import android.os.AsyncTask;

/**
 * AsyncTask without parameters. Subclasses do their work either in doInBackground() with
 * onPostExecute(), or in runInBackground() whose result goes to onPostExecute(Object).
 */
public abstract class BackgroundTask extends AsyncTask<Void, Void, Object> {
    protected void doInBackground() {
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
