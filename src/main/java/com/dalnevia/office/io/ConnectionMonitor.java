package com.dalnevia.office.io;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.fenlerel.android.AppContext;
import com.fenlerel.util.net.NetworkUtils;
import com.dalnevia.office.recentFiles.RecentFilesSync;

/**
 * Watches the network while an editor is in front (start in onResume, stop in onPause): when the
 * connection comes back, the recent files are synced again.
 */
public final class ConnectionMonitor extends BroadcastReceiver
{
    private static ConnectionMonitor monitor;
    private boolean connected = NetworkUtils.isConnected();

    public static synchronized void start()
    {
        if (monitor != null)
            return;
        monitor = new ConnectionMonitor();
        AppContext.get().registerReceiver(monitor, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static synchronized void stop()
    {
        if (monitor == null)
            return;
        AppContext.get().unregisterReceiver(monitor);
        monitor = null;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        boolean now = NetworkUtils.isConnected();
        if (now && !connected)
            RecentFilesSync.sync(false, true);
        connected = now;
    }
}
