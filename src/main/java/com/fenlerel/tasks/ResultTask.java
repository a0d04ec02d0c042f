package com.fenlerel.tasks;

import android.os.AsyncTask;

/**
 * A task with a result and no input: runInBackground works off the main thread, and its result
 * reaches onPostExecute on the main thread.
 */
public abstract class ResultTask extends AsyncTask<Void, Void, Object> {

    protected abstract Object runInBackground();

    @Override
    protected final Object doInBackground(Void... params) {
        return runInBackground();
    }

    @Override
    protected void onPostExecute(Object result) {
    }
}
