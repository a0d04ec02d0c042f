package com.fenlerel.tasks;

import android.os.AsyncTask;

/**
 * An AsyncTask that takes no parameters and gives no result: doInBackground does the work,
 * onPostExecute follows on the main thread.
 */
public abstract class VoidAsyncTask extends AsyncTask<Void, Object, Void> {

    protected abstract void doInBackground();

    @Override
    protected final Void doInBackground(Void... params) {
        doInBackground();
        return null;
    }

    protected void onPostExecute() {
    }

    @Override
    protected final void onPostExecute(Void result) {
        onPostExecute();
    }
}
