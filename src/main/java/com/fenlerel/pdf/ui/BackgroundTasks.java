package com.fenlerel.pdf.ui;

import android.os.Handler;
import android.os.Looper;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFTrace;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the viewer's work off the main thread: a task's doInBackground runs on one worker thread
 * (the engine's documents are used by one thread at a time), and its onRequestFinished runs
 * afterwards on the main thread with the error, if any. A cancelled task still gets
 * onRequestFinished, so that it can give back what it holds; onCancelled tells it at once.
 */
public final class BackgroundTasks
{
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static ExecutorService executor;

    private BackgroundTasks()
    {
    }

    public static abstract class BackgroundTask implements Runnable
    {
        private volatile boolean cancelled;
        Future<?> future;

        /** The work; runs on the worker thread. */
        public abstract void doInBackground() throws Exception;

        /** Runs on the main thread once doInBackground has ended, with what it threw or null. */
        public void onRequestFinished(Throwable error)
        {
        }

        /** Runs on the main thread when the task is cancelled. */
        protected void onCancelled()
        {
        }

        public final boolean isCancelled()
        {
            return cancelled;
        }

        public void cancel()
        {
            if (!cancelled)
            {
                cancelled = true;
                onCancelled();
            }
        }

        @Override
        public final void run()
        {
            Throwable error = null;
            if (!cancelled)
            {
                try
                {
                    doInBackground();
                }
                catch (Throwable t)
                {
                    PDFTrace.e("Background task failed", t);
                    error = t;
                }
            }
            final Throwable result = error;
            MAIN.post(new Runnable()
            {
                @Override
                public void run()
                {
                    onRequestFinished(result);
                }
            });
        }
    }

    /** A task on a document; tasks run one at a time, so one never reads it while another changes it. */
    public static abstract class DocumentTask extends BackgroundTask
    {
        public PDFDocument document;

        public DocumentTask(PDFDocument document)
        {
            this.document = document;
        }
    }

    private static synchronized ExecutorService executor()
    {
        if (executor == null)
        {
            executor = Executors.newSingleThreadExecutor(new ThreadFactory()
            {
                @Override
                public Thread newThread(Runnable r)
                {
                    Thread t = new Thread(r, "pdf-tasks");
                    t.setDaemon(true);
                    return t;
                }
            });
        }
        return executor;
    }

    /** Queues the task; a null task is ignored. */
    public static void execute(BackgroundTask task)
    {
        if (task != null)
            task.future = executor().submit(task);
    }

    /** Cancels a queued or running task; a null task is ignored. */
    public static void cancel(BackgroundTask task)
    {
        if (task != null)
            task.cancel();
    }
}
