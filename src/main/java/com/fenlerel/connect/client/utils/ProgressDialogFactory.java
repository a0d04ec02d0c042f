package com.fenlerel.connect.client.utils;

import android.app.Activity;

import com.fenlerel.connect.client.auth.ConnectRequest;

/**
 * Makes the sign-in's progress dialogs.
 */
public final class ProgressDialogFactory {
    private ProgressDialogFactory() {
    }

    public static ConnectProgressDialog create(Activity activity) {
        return new ConnectProgressDialog(activity, null);
    }

    /** A dialog that {@link ConnectProgressDialog#execute runs} the request. */
    public static ConnectProgressDialog create(Activity activity, ConnectRequest<?> request) {
        return new ConnectProgressDialog(activity, request);
    }
}
