package com.dalnevia.android.ui.modaltaskservice;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.Serializable;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A long file operation run by a ModalTaskService while a progress screen shows it. The work runs
 * on a background thread the way an AsyncTask's does: doInBackground there, onProgressUpdate,
 * onPostExecute and onCancelled on the UI thread. When it has ended the service is told, so it
 * drops the task.
 */
public abstract class ModalTask {

    private static final AtomicInteger nextTaskId = new AtomicInteger(1);
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    private final int taskId = nextTaskId.getAndIncrement();
    private volatile boolean cancelled;
    private volatile boolean started;
    private volatile boolean finished;
    private volatile Thread worker;
    private ModalTaskService.TaskEntry entry;

    /**
     * The id the service keeps the task under.
     */
    public int getTaskId() {
        return taskId;
    }

    /**
     * Starts the task registered in the service under getTaskId(); the activity, when given,
     * shows it until a progress screen takes over.
     */
    public final void startTask(ModalTaskService service, Activity activity) {
        ModalTaskService.TaskEntry entry = (ModalTaskService.TaskEntry) service.tasks.get(getTaskId());
        entry.start(activity);
    }

    final void setEntry(ModalTaskService.TaskEntry entry) {
        this.entry = entry;
    }

    /**
     * Starts the work with the host's services; the task then calls executeOnExecutor.
     */
    public abstract void start(ModalTaskHost host);

    /**
     * The state to go on from later (the task stops running).
     */
    public abstract Serializable getPersistentState();

    public abstract void setPersistentState(Serializable state);

    public abstract String getNotificationTitle();

    public abstract void cancelTask();

    /**
     * Shows the last progress again (a progress screen has come up).
     */
    public abstract void refreshProgress();

    public void reportProgress() {
        refreshProgress();
    }

    /**
     * A new screen shows the task: a task waiting for the user asks again there.
     */
    public void wakeUp() {
    }

    protected abstract Object doInBackground(Object... params);

    protected void onProgressUpdate(Object[] values) {
    }

    protected void onPostExecute(Object result) {
    }

    protected void onCancelled() {
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    public final boolean isFinished() {
        return finished;
    }

    /**
     * Marks the task cancelled; with mayInterruptIfRunning its thread is interrupted too, so waits
     * end. Returns false if it had already ended.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        if (finished)
            return false;
        cancelled = true;
        Thread thread = worker;
        if (mayInterruptIfRunning && thread != null && thread != Thread.currentThread())
            thread.interrupt();
        return true;
    }

    protected final void publishProgress(final Object... values) {
        if (finished)
            return;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!finished)
                    onProgressUpdate(values);
            }
        });
    }

    public final void executeOnExecutor(Executor executor, final Object... params) {
        if (started)
            throw new IllegalStateException("The task has been started already");
        started = true;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                worker = Thread.currentThread();
                Object result = null;
                Throwable error = null;
                try {
                    result = doInBackground(params);
                } catch (Throwable t) {
                    error = t;
                } finally {
                    worker = null;
                    // a cancel's interrupt must not reach the next job of a pooled thread
                    Thread.interrupted();
                }
                final Object finalResult = result;
                final Throwable finalError = error;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish(finalResult, finalError);
                    }
                });
            }
        });
    }

    private void finish(Object result, Throwable error) {
        try {
            if (error != null)
                throw error instanceof RuntimeException ? (RuntimeException) error : new RuntimeException(error);
            if (cancelled)
                onCancelled();
            else
                onPostExecute(result);
        } finally {
            finished = true;
            if (entry != null)
                entry.onTaskFinished();
        }
    }
}
