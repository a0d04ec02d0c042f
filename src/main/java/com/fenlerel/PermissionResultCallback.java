package com.fenlerel;

/**
 * Receives the user's answer to a runtime permission request. The code names the answer in two
 * ways: an implementation overrides one of the two methods, and a caller may call either.
 */
public interface PermissionResultCallback
{
    default void onResult(boolean granted)
    {
        onPermissionResult(granted);
    }

    default void onPermissionResult(boolean granted)
    {
        onResult(granted);
    }
}
