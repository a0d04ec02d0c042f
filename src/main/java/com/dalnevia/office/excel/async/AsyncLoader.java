package com.dalnevia.office.excel.async;

import android.app.Dialog;
import android.os.AsyncTask;

/**
 * A result worked out off the UI thread: the task that works it out, the progress dialog shown
 * while the user waits for it, the result that came in and is not taken yet (pending) and the one
 * taken before it (previous).
 */
public abstract class AsyncLoader<R>
{
    /** The running load, null when none runs. */
    public AsyncTask<Void, Void, R> task;
    /** Shown while a load the user waits for runs, or null. */
    public Dialog progressDialog;
    /** The result of the last load, until it is taken. */
    public R pendingResult;
    /** The result taken before. */
    public R previousResult;

    /** The latest result: the pending one, else the one taken before; null before any load. */
    public R getResult()
    {
        return pendingResult != null ? pendingResult : previousResult;
    }

    /** Works the result out; runs on a background thread. */
    protected abstract R loadInBackground();

    /** Told on the UI thread when a load has put its result in pendingResult. */
    protected void onLoaded(R result)
    {
    }

    /** Starts a new load; one still running is cancelled and its result dropped. */
    public void load()
    {
        cancelPending();
        LoadTask loadTask = new LoadTask();
        task = loadTask;
        loadTask.execute();
    }

    /** Cancels the running load and drops the result not taken yet. */
    public void cancelPending()
    {
        if (task != null)
        {
            task.cancel(true);
            task = null;
        }
        pendingResult = null;
        dismissProgress();
    }

    public boolean isLoading()
    {
        return task != null;
    }

    protected void dismissProgress()
    {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        progressDialog = null;
    }

    private final class LoadTask extends AsyncTask<Void, Void, R>
    {
        @Override
        protected R doInBackground(Void... params)
        {
            return loadInBackground();
        }

        @Override
        protected void onPostExecute(R result)
        {
            if (task != this)
                return;
            task = null;
            pendingResult = result;
            dismissProgress();
            onLoaded(result);
        }
    }
}
