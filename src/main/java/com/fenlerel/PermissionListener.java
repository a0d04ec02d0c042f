package com.fenlerel;

/**
 * Receives the answer to a runtime permission request: notifyResult passes it on to
 * onPermissionResult, also when the permission was granted before.
 */
public abstract class PermissionListener implements PermissionResultCallback {

    public abstract void onPermissionResult(boolean granted);

    public final void notifyResult(boolean granted) {
        onPermissionResult(granted);
    }

    @Override
    public final void onResult(boolean granted) {
        notifyResult(granted);
    }
}
