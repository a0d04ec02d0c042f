/*
 * Tells whether the calling thread is the main thread by comparing its looper with the main
 * looper.
 */
package com.fenlerel.threads;

import android.os.Looper;

/**
 * Thread checks.
 */
public final class ThreadUtils {
    private ThreadUtils() {
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
