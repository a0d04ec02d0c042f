package com.fenlerel.android;

import com.fenlerel.PermissionResultCallback;

/**
 * An activity that hands the result of a runtime permission request
 * (onRequestPermissionsResult) to the callback registered for its request code.
 */
public interface PermissionRequestHost
{
    void addOnRequestPermissionResultRunnable(int requestCode, PermissionResultCallback onPermissionResult);
}
