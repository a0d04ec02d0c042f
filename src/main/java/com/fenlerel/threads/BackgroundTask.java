package com.fenlerel.threads;

/**
 * Runs one piece of work on a thread of its own.
 */
public class BackgroundTask {
    private final Runnable work;

    public BackgroundTask(Runnable work) {
        this.work = work;
    }

    public void start() {
        new Thread(work, "BackgroundTask").start();
    }
}
