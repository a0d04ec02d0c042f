package com.dalnevia.libfilemng;

import android.Manifest;
import android.app.Activity;
import android.support.v4.app.ActivityCompat;

import com.fenlerel.android.AppContext;

/**
 * Holds an action that needs storage permission. Shown, it runs the action at once when the
 * permission is held; otherwise it asks for it, and FileBrowserActivity runs the action when the
 * permission is granted.
 */
public class PermissionRequest extends BaseLaunchDialog {
    public static final int REQUEST_CODE = 1907;
    private final Runnable action;

    public PermissionRequest(Runnable action) {
        this.action = action;
    }

    @Override
    public void show(Activity activity) {
        if (AppContext.hasStoragePermission()) {
            action.run();
            dismiss();
            return;
        }
        if (activity instanceof FileBrowserActivity) {
            ((FileBrowserActivity) activity).pendingPermissionRequest = this;
        }
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
    }

    /**
     * Called with the answer to the permission request; the action runs only when granted.
     */
    public void onResult(boolean granted) {
        if (granted) {
            action.run();
        }
        dismiss();
    }
}
