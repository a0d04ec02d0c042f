/*
 * Wraps a named SharedPreferences file so that the file is looked up through the application
 * context only when a method first needs it, which lets get() run before that context exists.
 * Every read, edit and listener call goes through prefs(), which opens the file once per instance
 * and keeps it; the getValue overloads and the put methods are shortcuts over the same calls.
 */
package com.fenlerel.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlerel.android.AppContext;

import java.util.Map;
import java.util.Set;

/**
 * A named preferences file of the application. {@link #get} may be called in static initialisers:
 * the file is opened on first use.
 */
public final class PreferenceFactory implements SharedPreferences
    {
    /**
     * Name passed to getSharedPreferences; a different name gives a separate file.
     */
    private final String name;
    /**
     * Null until prefs() first runs, and guarded by the instance lock.
     */
    private SharedPreferences prefs;

    private PreferenceFactory(String name)
        {
        this.name = name;
        }

    /**
     * Each call builds a new wrapper and opens nothing, so it works before AppContext is set;
     * wrappers of the same name reach the same file.
     */
    public static PreferenceFactory get(String name)
        {
        return new PreferenceFactory(name);
        }

    /** The application's shared preferences of that name. */
    public static SharedPreferences getPreferences(String name)
        {
        return AppContext.get().getSharedPreferences(name, Context.MODE_PRIVATE);
        }

    /**
     * Synchronized so that two threads calling it first at the same time open the file only once
     * for this instance.
     */
    private synchronized SharedPreferences prefs()
        {
        if (prefs == null)
            prefs = getPreferences(name);
        return prefs;
        }

    @Override
    public Map<String, ?> getAll()
        {
        return prefs().getAll();
        }

    public String getValue(String key, String defValue)
        {
        return getString(key, defValue);
        }

    public boolean getValue(String key, boolean defValue)
        {
        return getBoolean(key, defValue);
        }

    @Override
    public String getString(String key, String defValue)
        {
        return prefs().getString(key, defValue);
        }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValues)
        {
        return prefs().getStringSet(key, defValues);
        }

    @Override
    public int getInt(String key, int defValue)
        {
        return prefs().getInt(key, defValue);
        }

    @Override
    public long getLong(String key, long defValue)
        {
        return prefs().getLong(key, defValue);
        }

    @Override
    public float getFloat(String key, float defValue)
        {
        return prefs().getFloat(key, defValue);
        }

    @Override
    public boolean getBoolean(String key, boolean defValue)
        {
        return prefs().getBoolean(key, defValue);
        }

    @Override
    public boolean contains(String key)
        {
        return prefs().contains(key);
        }

    /** Stores one value at once (applied in the background). */
    public void putString(String key, String value)
        {
        // Each call opens its own editor and applies it, so several puts are separate writes; use
        // edit() to group them.
        prefs().edit().putString(key, value).apply();
        }

    /** Stores one value at once (applied in the background). */
    public void putLong(String key, long value)
        {
        prefs().edit().putLong(key, value).apply();
        }

    @Override
    public Editor edit()
        {
        // Changes made with the returned editor are stored only once the caller commits or applies
        // it.
        return prefs().edit();
        }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
        {
        prefs().registerOnSharedPreferenceChangeListener(listener);
        }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
        {
        prefs().unregisterOnSharedPreferenceChangeListener(listener);
        }
    }
