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
}
