package com.fenlerel.tasks;

import android.os.AsyncTask;

/**
 * A task with no input or result: work in the background, then an update on the main thread.
 */
public abstract class VoidTask extends AsyncTask<Void, Void, Void> {

    protected abstract void doInBackground();

    protected void onPostExecute() {
    }

    @Override
    protected final Void doInBackground(Void... params) {
        doInBackground();
        return null;
    }

    @Override
    protected final void onPostExecute(Void result) {
        onPostExecute();
    }
}
