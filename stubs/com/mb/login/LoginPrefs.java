package com.mb.login;

import android.content.SharedPreferences;

/**
 * Sign-in stand-in: preferences that the sign-in library would also sync to the account. Values
 * are stored locally; with no account there is nothing to sync.
 */
public final class LoginPrefs
    {
    private LoginPrefs()
        {
        }

    public static String getString(SharedPreferences prefs, String key, String defValue)
        {
        return prefs.getString(key, defValue);
        }

    public static void putString(SharedPreferences prefs, String key, String value)
        {
        prefs.edit().putString(key, value).apply();
        }

    /** Marks a sync as pending (or not): there is no account to sync with. */
    public static void setSyncPending(boolean pending)
        {
        }

    /** Syncs the preferences with the account: nothing to do without one. */
    public static void sync(boolean force, boolean wait)
        {
        }
    }
