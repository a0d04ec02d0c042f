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

    /** Whether flag has been set under key (kept on the device). */
    public static boolean isFlagSet(String key, String flag)
        {
        return flags().getBoolean(key + "/" + flag, false);
        }

    public static void setFlag(String key, String flag)
        {
        flags().edit().putBoolean(key + "/" + flag, true).apply();
        }

    private static SharedPreferences flags()
        {
        return com.fenlerel.android.AppContext.get().getSharedPreferences("login_flags", android.content.Context.MODE_PRIVATE);
        }

    /** Marks a sync as pending (or not): there is no account to sync with. */
    public static void setSyncPending(boolean pending)
        {
        }

    /** Syncs the preferences with the account: nothing to do without one. */
    public static void sync(boolean force, boolean wait)
        {
        }
    
    /** The way of signing in offered first: the stand-in has one, the Google-like sign-in. */
    public static int getDefaultLoginOption()
        {
        return (int) com.fenlerel.connect.common.beans.ConnectType.google;
        }

    /** Whether the preferences sync by themselves; kept on the device (the stand-in syncs nothing). */
    public static boolean isAutoSync()
        {
        return flags().getBoolean("auto_sync", true);
        }

    public static void setAutoSync(boolean autoSync)
        {
        flags().edit().putBoolean("auto_sync", autoSync).apply();
        }

    /** The value picked for a synced choice, or null. */
    public static String getSelected(String name)
        {
        return flags().getString("selected/" + name, null);
        }

    public static void setSelected(String name, String value)
        {
        flags().edit().putString("selected/" + name, value).apply();
        }

    /** Syncs now: there is no account service to sync with. */
    public static void forceSync(boolean wait)
        {
        sync(true, wait);
        }
    }
