package com.fenlerel.connect.client.push;

import com.fenlerel.prefs.PreferenceFactory;

/**
 * The user's push-notification settings for the chat service: whether its notifications are
 * shown, and with a sound.
 */
public final class ConnectClient {
    private static final String PREFS = "push_notifications";

    private ConnectClient() {
    }

    public static boolean isPushEnabled() {
        return PreferenceFactory.get(PREFS).getBoolean("enabled", true);
    }

    public static void setPushEnabled(boolean enabled) {
        PreferenceFactory.get(PREFS).edit().putBoolean("enabled", enabled).apply();
    }

    public static boolean isPushSoundEnabled() {
        return PreferenceFactory.get(PREFS).getBoolean("sound", true);
    }

    public static void setPushSoundEnabled(boolean enabled) {
        PreferenceFactory.get(PREFS).edit().putBoolean("sound", enabled).apply();
    }
}
