package com.dalnevia.office;

import android.os.SystemClock;

/**
 * The application's start: run once from the application's initApp.
 */
public final class StartupManager
    {
    private static long startTime;

    private StartupManager()
        {
        }

    /** Records when the application started; later calls change nothing. */
    public static synchronized void initialize()
        {
        if (startTime == 0)
            startTime = SystemClock.elapsedRealtime();
        }
    }
