package com.fenlerel;

import android.content.pm.PackageManager;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;

import com.fenlerel.android.PermissionRequestHost;

/**
 * Base of activities that ask for runtime permissions: a callback is registered for a request
 * code, the request goes out through ActivityCompat.requestPermissions, and the answer in
 * onRequestPermissionsResult is passed to that callback once.
 */
public class RequestPermissionActivity extends AppCompatActivity implements PermissionRequestHost
{
    public static final Integer WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 1001;
    public static final Integer READ_CONTACTS_REQUEST_CODE = 1002;

    private final SparseArray<PermissionResultCallback> permissionCallbacks = new SparseArray<PermissionResultCallback>();

    /**
     * Old Android versions (KitKat) needed a task work-around when a screen was started from a
     * notification; the versions this app runs on do not, so the hooks do nothing and return false
     * (the caller goes on).
     */
    protected boolean kitKatTaskHackOnCreate()
    {
        return false;
    }

    protected boolean kitKatTaskHackOnDestroy()
    {
        return false;
    }

    @Override
    public void addOnRequestPermissionResultRunnable(int requestCode, PermissionResultCallback onPermissionResult)
    {
        permissionCallbacks.put(requestCode, onPermissionResult);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        PermissionResultCallback callback = permissionCallbacks.get(requestCode);
        if (callback != null)
        {
            permissionCallbacks.remove(requestCode);
            callback.onResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
