package com.fenlerel;

/**
 * Receives the user's answer to a runtime permission request.
 */
public interface PermissionResultCallback
{
    void onResult(boolean granted);
}
