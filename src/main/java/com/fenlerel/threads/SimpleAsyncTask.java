package com.fenlerel.threads;

import com.fenlerel.tasks.BackgroundTask;

/**
 * An AsyncTask whose work returns one result to the main thread: a BackgroundTask whose
 * subclasses must give runInBackground.
 */
public abstract class SimpleAsyncTask extends BackgroundTask {

    @Override
    protected abstract Object runInBackground();
}
