package com.fenlerel.settings;

import android.content.Context;

import com.fenlerel.android.AppContext;

/**
 * Small key-value record kept in the "settings_store" preferences.
 */
public final class SettingsStore {
    private SettingsStore() {
    }

    public static void put(String key, String value) {
        AppContext.get().getSharedPreferences("settings_store", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /** The flag under the key in the given settings; false when it is not set. */
    public static boolean getBoolean(android.content.SharedPreferences settings, String key) {
        return settings != null && settings.getBoolean(key, false);
    }
}
