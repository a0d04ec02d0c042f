package com.fenlerel.onedrive.auth;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * OneDrive stand-in: the background sync of a OneDrive account's files (no account exists here,
 * so none is started).
 */
public class OneDriveSession {
    public boolean started;
    public final Queue<Object> queue = new ConcurrentLinkedQueue<>();
    public final Executor executor = Executors.newSingleThreadExecutor();

    public void updateAccount(Object accountType, String accessToken, Object refresh, String serviceRoot) {
    }

    public void close() {
        started = false;
    }
}
