package com.fenlerel.connect.client.utils;

import android.app.Activity;
import android.app.ProgressDialog;

import com.fenlerel.connect.client.R;
import com.fenlerel.connect.client.auth.ConnectRequest;
import com.fenlerel.connect.common.io.ApiException;

/**
 * The "please wait" dialog of a sign-in, over the activity it belongs to. Given a request, it
 * stays up while that request runs.
 */
public class ConnectProgressDialog {
    public final Activity activity;
    private final ConnectRequest<?> request;
    private ProgressDialog dialog;

    ConnectProgressDialog(Activity activity, ConnectRequest<?> request) {
        this.activity = activity;
        this.request = request;
    }

    public void show() {
        if (dialog == null && !activity.isFinishing()) {
            dialog = new ProgressDialog(activity);
            dialog.setMessage(activity.getString(R.string.connect_please_wait));
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing() && !activity.isDestroyed())
            dialog.dismiss();
        dialog = null;
    }

    /** Shows the dialog while the request runs, then hands its answer on. */
    @SuppressWarnings("unchecked")
    public <T> void execute(final ConnectRequest.Callback<T> callback) {
        show();
        ((ConnectRequest<T>) request).enqueue(new ConnectRequest.Callback<T>() {
            @Override
            public void onComplete(T result, ApiException error) {
                dismiss();
                callback.onComplete(result, error);
            }
        });
    }
}
