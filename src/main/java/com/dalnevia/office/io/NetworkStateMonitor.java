package com.dalnevia.office.io;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.fenlerel.android.AppContext;
import com.fenlerel.util.net.NetworkUtils;

/**
 * Follows the network state while a screen that shows online items is in front (register in
 * onResume, unregister in onPause).
 */
public final class NetworkStateMonitor {
    private static BroadcastReceiver receiver;
    /**
     * Volatile because isConnected reads it without the lock. It is false until the first register
     * and keeps its last value after unregister.
     */
    private static volatile boolean connected;

    private NetworkStateMonitor() {
    }

    public static synchronized void register() {
        // A second register while one receiver is active does nothing, so only one receiver is
        // ever registered.
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                connected = NetworkUtils.isNetworkAvailable();
            }
        };
        // Read once here so the flag is correct before the first broadcast arrives.
        connected = NetworkUtils.isNetworkAvailable();
        AppContext.get().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static synchronized void unregister() {
        if (receiver != null) {
            AppContext.get().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public static boolean isConnected() {
        return connected;
    }
}
