package com.dalnevia.office.monetization;

import com.fenlerel.prefs.PreferenceFactory;

/**
 * The notification panel of quick actions. This build has none, so its setting is not offered;
 * a choice made is still kept.
 */
public final class MonetizationHelper {
    private MonetizationHelper() {
    }

    public static boolean isNotificationPanelAvailable() {
        return false;
    }

    public static boolean isNotificationPanelEnabled() {
        return PreferenceFactory.get("notification_panel").getBoolean("enabled", true);
    }

    public static void disableNotificationPanel() {
        PreferenceFactory.get("notification_panel").edit().putBoolean("enabled", false).apply();
    }
}
