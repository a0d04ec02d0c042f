package com.fenlerel.tasks;

import com.errors.reporting.CrashReporter;

/**
 * A Runnable whose failures are reported instead of ending the thread.
 */
public abstract class SafeRunnable implements Runnable {

    protected abstract void doRun();

    @Override
    public final void run() {
        try {
            doRun();
        } catch (Throwable t) {
            CrashReporter.report(t);
        }
    }
}
