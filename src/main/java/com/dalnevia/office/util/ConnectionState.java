/*
 * Reports whether the device has a connected active network, read from the system connectivity
 * service.
 */
package com.dalnevia.office.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenlerel.android.AppContext;

/**
 * Whether the device is online.
 */
public final class ConnectionState {
    private ConnectionState() {
    }

    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) AppContext.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network both count as offline.
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
