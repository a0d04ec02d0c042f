package com.fenlerel.threads;

import android.os.AsyncTask;

/**
 * An AsyncTask whose work returns one result to the main thread.
 */
public abstract class SimpleAsyncTask extends AsyncTask<Void, Void, Object> {

    protected abstract Object runInBackground();

    @Override
    protected final Object doInBackground(Void... params) {
        return runInBackground();
    }

    @Override
    protected void onPostExecute(Object result) {
    }
}
