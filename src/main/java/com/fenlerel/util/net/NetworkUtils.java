package com.fenlerel.util.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenlerel.android.AppContext;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) AppContext.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Tells the user that there is no network connection, in a dialog over the screen; the listener
     * (may be null) hears when it goes.
     */
    public static void showNoNetwork(Context context, android.content.DialogInterface.OnDismissListener listener) {
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(context)
                .setMessage(com.dalnevia.libfilemng.R.string.error_no_network)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOnDismissListener(listener);
        dialog.show();
    }

    public static boolean isNetworkAvailable() {
        return isConnected();
    }
}
