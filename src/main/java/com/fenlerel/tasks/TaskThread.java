package com.fenlerel.tasks;

/**
 * A background thread for one job; it does not keep the process alive.
 */
public class TaskThread extends Thread {

    public TaskThread(Runnable runnable) {
        super(runnable, "TaskThread");
        setDaemon(true);
    }
}
