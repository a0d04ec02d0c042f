/*
 * Drives one runtime permission through explanatory dialogs and reports the final answer to the
 * public callback field. request skips everything when the permission is already held. Otherwise
 * it registers a one-off handler with the activity, when the activity is a PermissionRequestHost,
 * and issues the system request. A refusal then branches on whether the system would still prompt:
 * if it would, the retry dialog appears, whose retry button calls request again; if not, the
 * settings dialog appears. The set methods must run before the dialogs they configure are shown.
 */
package com.fenlerel;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.fenlerel.android.PermissionRequestHost;

/**
 * Asks for one runtime permission, with the dialogs around it: one that explains before the
 * system's request, one after a refusal (retry, or accept going without), and one that leads to
 * the system settings once the system no longer asks. The answer goes to the callback.
 */
public class PermissionRequester
{
    /**
     * Set by the caller before request; while it is null, answers are dropped.
     */
    public PermissionResultCallback callback;
    private final String permission;
    private final Activity activity;
    private final int requestCode;
    private int preMessage, prePositive, preNegative;
    private DialogInterface.OnClickListener preListener;
    private int postTitle, postRetry, postConfirm;
    private String postMessage;
    private int settingsTitle, settingsPositive, settingsNegative;
    private String settingsMessage;
    private DialogInterface.OnClickListener settingsListener;

    public PermissionRequester(String permission, Activity activity, int requestCode)
    {
        this.permission = permission;
        this.activity = activity;
        this.requestCode = requestCode;
    }

    /**
     * Both buttons of the pre-request dialog report to the same listener, which tells them apart
     * by its button argument. The message and the button labels are resource ids.
     */
    public void setPreRequestDialog(int message, int positive, int negative, int artwork, DialogInterface.OnClickListener listener)
    {
        preMessage = message;
        prePositive = positive;
        preNegative = negative;
        preListener = listener;
    }

    public void setPostRequestDialog(int title, String message, int retry, int confirm, DialogInterface.OnClickListener listener)
    {
        postTitle = title;
        postMessage = message;
        postRetry = retry;
        postConfirm = confirm;
    }

    public void setSettingsDialog(int title, String message, int positive, int negative, DialogInterface.OnClickListener listener)
    {
        settingsTitle = title;
        settingsMessage = message;
        settingsPositive = positive;
        settingsNegative = negative;
        settingsListener = listener;
    }

    public boolean shouldShowRationale()
    {
        // After a refusal, false is taken to mean the system will not show its prompt again, which
        // is why request routes that case to the settings dialog.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    private void answer(boolean granted)
    {
        if (callback != null)
            callback.onPermissionResult(granted);
    }

    /** The system's request; a refusal leads to the retry dialog, or to the settings one when the system will not ask again. */
    public void request()
    {
        // Already granted: answers true at once, with no system request and no dialog.
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED)
        {
            answer(true);
            return;
        }
        // Without a PermissionRequestHost no handler is registered. The result then goes only to
        // the activity's own onRequestPermissionsResult, and none of these dialogs follow.
        if (activity instanceof PermissionRequestHost)
        {
            ((PermissionRequestHost) activity).addOnRequestPermissionResultRunnable(requestCode, new PermissionResultCallback()
            {
                @Override
                public void onPermissionResult(boolean granted)
                {
                    if (granted)
                        answer(true);
                    else if (shouldShowRationale())
                        showPostRequestDialog();
                    else
                        showSettingsDialog();
                }
            });
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    public void showPreRequestDialog()
    {
        new AlertDialog.Builder(activity).setMessage(preMessage)
                .setPositiveButton(prePositive, preListener)
                .setNegativeButton(preNegative, preListener)
                .show();
    }

    private void showPostRequestDialog()
    {
        new AlertDialog.Builder(activity).setTitle(postTitle).setMessage(postMessage)
                .setPositiveButton(postRetry, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Retrying registers a fresh handler under the same request code and asks
                        // the system again.
                        request();
                    }
                })
                .setNegativeButton(postConfirm, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        answer(false);
                    }
                })
                .show();
    }

    private void showSettingsDialog()
    {
        // The positive button gets only the caller's listener, so any answer after a trip to
        // settings is left to that listener; only the negative button answers false here.
        new AlertDialog.Builder(activity).setTitle(settingsTitle).setMessage(settingsMessage)
                .setPositiveButton(settingsPositive, settingsListener)
                .setNegativeButton(settingsNegative, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        answer(false);
                    }
                })
                .show();
    }
}
