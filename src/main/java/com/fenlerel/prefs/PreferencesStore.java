/*
 * Wraps one named SharedPreferences file, opened in private mode through the application context
 * as soon as get() runs, so that context must already exist; reads pass straight through, and
 * writes go through the returned editor.
 */
package com.fenlerel.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlerel.android.AppContext;

/**
 * A named set of the program's settings (kept as shared preferences).
 */
public final class PreferencesStore
{
    private final SharedPreferences preferences;

    private PreferencesStore(SharedPreferences preferences)
    {
        this.preferences = preferences;
    }

    public static PreferencesStore get(String name)
    {
        return new PreferencesStore(AppContext.get().getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public int getInt(String key, int defaultValue)
    {
        return preferences.getInt(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue)
    {
        return preferences.getBoolean(key, defaultValue);
    }

    public SharedPreferences.Editor edit()
    {
        return preferences.edit();
    }
}
