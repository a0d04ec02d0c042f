package com.fenlerel.connect.client.utils;

import android.util.Log;

import java.util.Arrays;

/**
 * The sign-in client's log: its arguments on one line of the Android log.
 */
public final class ConnectLog {
    private ConnectLog() {
    }

    public static void log(Object... items) {
        Throwable t = items.length > 0 && items[items.length - 1] instanceof Throwable ? (Throwable) items[items.length - 1] : null;
        Log.d("Connect", Arrays.toString(items), t);
    }
}
