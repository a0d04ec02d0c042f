/*
 * Wraps one private SharedPreferences file of the application. Each typed getter passes its
 * default through, and each setter changes a single key in its own editor and applies it, so the
 * new value is readable at once while the disk write happens later.
 */
package com.dalnevia.office.monetization;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlerel.android.AppContext;

/**
 * A named set of the application's preferences (SharedPreferences of that name); writes are
 * applied at once.
 */
public class PreferenceStore
{
    private final SharedPreferences prefs;

    public PreferenceStore(String name)
    {
        // MODE_PRIVATE keeps the file readable only by this application; stores built with the
        // same name share one file.
        prefs = AppContext.get().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defValue)
    {
        return prefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value)
    {
        // apply() does not block or report failure. Several changes meant to land together need
        // one editor from getPrefs().
        prefs.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue)
    {
        return prefs.getInt(key, defValue);
    }

    public void putInt(String key, int value)
    {
        prefs.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defValue)
    {
        return prefs.getLong(key, defValue);
    }

    public void putLong(String key, long value)
    {
        prefs.edit().putLong(key, value).apply();
    }

    public String getString(String key, String defValue)
    {
        return prefs.getString(key, defValue);
    }

    /** A null value removes the key. */
    public void putString(String key, String value)
    {
        prefs.edit().putString(key, value).apply();
    }

    public boolean contains(String key)
    {
        return prefs.contains(key);
    }

    public void remove(String key)
    {
        prefs.edit().remove(key).apply();
    }

    public SharedPreferences getPrefs()
    {
        // Writes made through the returned object go to the same file as this store's setters.
        return prefs;
    }
}
