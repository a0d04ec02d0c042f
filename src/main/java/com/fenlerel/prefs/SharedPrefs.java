package com.fenlerel.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlerel.android.AppContext;

import java.util.Map;

/**
 * A named set of the application's preferences (SharedPreferences of that name); writes are
 * applied at once.
 */
public final class SharedPrefs {

    private final SharedPreferences prefs;

    private SharedPrefs(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static SharedPrefs get(String name) {
        return new SharedPrefs(AppContext.get().getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public SharedPreferences.Editor edit() {
        return prefs.edit();
    }

    /** Raw, so that callers may take the entries as they like. */
    @SuppressWarnings("rawtypes")
    public Map getAll() {
        return prefs.getAll();
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
