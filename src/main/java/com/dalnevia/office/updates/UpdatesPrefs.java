package com.dalnevia.office.updates;

import com.fenlerel.prefs.PreferenceFactory;

/**
 * The update-check settings, kept in the preferences of their own name.
 */
public final class UpdatesPrefs {
    private UpdatesPrefs() {
    }

    public static boolean isCheckEnabled() {
        return PreferenceFactory.get("checkForUpdatesAbstractPrefs").getBoolean("isEnabled", true);
    }

    public static void putBoolean(String prefsName, String key, boolean value) {
        PreferenceFactory.get(prefsName).edit().putBoolean(key, value).apply();
    }
}
