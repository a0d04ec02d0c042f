package com.fenlerel.threads;

/**
 * A background thread for one job; it does not keep the process alive.
 */
public class BackgroundThread extends Thread {

    public BackgroundThread(Runnable runnable) {
        super(runnable, "BackgroundThread");
        setDaemon(true);
    }
}
