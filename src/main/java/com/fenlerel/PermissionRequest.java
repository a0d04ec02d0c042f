/*
 * Requests a single runtime permission through ActivityUtils and passes the answer straight to the
 * caller's callback. setDeniedMessage is optional. Only when a message has been set does a refusal
 * also show a dialog, whose buttons open the app's details page in system settings or run the
 * cancel action.
 */
package com.fenlerel;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.fenlerel.util.ActivityUtils;

/**
 * Asks for a runtime permission. When it is refused, a dialog tells why it is needed and offers
 * the app's system settings, where it can still be granted.
 */
public final class PermissionRequest {
    private final Activity activity;
    private final String permission;
    private final int requestCode;
    private final PermissionResultCallback callback;
    /**
     * These dialog fields stay 0 and null until setDeniedMessage is called; a null message turns
     * the refusal dialog off.
     */
    private int deniedTitle;
    private String deniedMessage;
    private int settingsButton;
    private int cancelButton;
    private Runnable onCancel;

    public PermissionRequest(Activity activity, String permission, int requestCode, PermissionResultCallback callback) {
        this.activity = activity;
        this.permission = permission;
        this.requestCode = requestCode;
        this.callback = callback;
    }

    public void setDeniedMessage(int title, String message, int settingsButton, int cancelButton, Runnable onCancel) {
        this.deniedTitle = title;
        this.deniedMessage = message;
        this.settingsButton = settingsButton;
        this.cancelButton = cancelButton;
        this.onCancel = onCancel;
    }

    public void start() {
        ActivityUtils.requestPermission(activity, permission, requestCode, new PermissionResultCallback() {
            @Override
            public void onResult(boolean granted) {
                // The callback hears the answer before any dialog appears, so it cannot wait for
                // the user's choice there. A finishing activity gets no dialog, since the dialog
                // is built on it.
                callback.onResult(granted);
                if (!granted && deniedMessage != null && !activity.isFinishing()) {
                    showDenied();
                }
            }
        });
    }

    private void showDenied() {
        new AlertDialog.Builder(activity).setTitle(deniedTitle).setMessage(deniedMessage)
                .setPositiveButton(settingsButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The details page is this package's own (package:<name>); returning from
                        // it gives the callback no further answer.
                        ActivityUtils.startSafely(activity, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null)));
                    }
                })
                .setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // onCancel is optional; without it, Cancel only closes the dialog.
                        if (onCancel != null) {
                            onCancel.run();
                        }
                    }
                }).show();
    }
}
