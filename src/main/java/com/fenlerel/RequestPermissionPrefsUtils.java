/*
 * Records, for each Key, whether its permission prompt was already shown, in the private
 * "permission_requests" preferences keyed by the enum constant's name.
 */
package com.fenlerel;

import android.content.Context;

import com.fenlerel.android.AppContext;

/**
 * Remembers which permission requests the user has been asked once already.
 */
public final class RequestPermissionPrefsUtils
{
    public enum Key
    {
        ChatsAddContacts
    }

    private RequestPermissionPrefsUtils()
    {
    }

    public static boolean wasAsked(Key key)
    {
        // A key never stored reads as false; renaming an enum constant loses its record.
        return AppContext.get().getSharedPreferences("permission_requests", Context.MODE_PRIVATE).getBoolean(key.name(), false);
    }

    public static void setAsked(Key key)
    {
        AppContext.get().getSharedPreferences("permission_requests", Context.MODE_PRIVATE).edit().putBoolean(key.name(), true).apply();
    }
}
