package com.dalnevia.office.settings;

/**
 * Build switches of optional behaviour. Callers that named it under other packages
 * (features, config.flags, libfilemng.features) use this one class.
 */
public final class FeatureFlags {

    private FeatureFlags() {
    }

    /**
     * Pull-down on the home list syncs the recents with the signed-in account; with no account
     * the pull only ends the spinner.
     */
    public static boolean isPullToSyncEnabled() {
        return true;
    }

    /**
     * Spell checking in the editors, with its dictionaries to download.
     */
    public static boolean isSpellCheckSupported() {
        return true;
    }

    /**
     * Looking up a selected word in a dictionary app (the editors' popup bar); the lookup itself
     * finds the installed dictionaries.
     */
    public static boolean isDictionaryAvailable() {
        return true;
    }

    /**
     * Printing through a print service of the app's own (older systems); not in this build.
     */
    public static boolean isPrintingSupported() {
        return false;
    }

    /**
     * The device model the app treats the device as (a setting for testing device quirks); null
     * keeps the real one.
     */
    public static String getDeviceModel() {
        return null;
    }

    /**
     * Screen sizes are reported to the analytics: only when tracking is on.
     */
    public static boolean isDisplayTrackingEnabled() {
        return com.fenlerel.analytics.tracking.AnalyticsTracker.isTrackingEnabled();
    }

    /**
     * A folder set for the fonts instead of the app's own fonts folder; none.
     */
    public static String getFontsPath() {
        return null;
    }
}
