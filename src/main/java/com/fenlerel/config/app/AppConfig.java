package com.fenlerel.config.app;

import com.fenlerel.prefs.PreferenceFactory;

/**
 * What this build of the app offers in its settings and help screens.
 */
public final class AppConfig {
    private AppConfig() {
    }

    /**
     * Whether recents and favourites are synced with the file manager app (item "sync with the
     * file manager"); the user's choice, off until chosen.
     */
    public static boolean isFcSyncEnabled() {
        return PreferenceFactory.get("filebrowser_settings").getBoolean("EnableFCSyncInOS", false);
    }

    /**
     * Words can be looked up in the dictionary apps installed on the device.
     */
    public static boolean isDictionaryLookupSupported() {
        return true;
    }

    public static boolean arePushNotificationsSupported() {
        return true;
    }

    /**
     * Add-ons are not sold in this build.
     */
    public static boolean addOnsEnabled() {
        return false;
    }

    /**
     * The app is updated through its store, not checked for updates by itself.
     */
    public static boolean isUpdatesEnabled() {
        return false;
    }

    public static boolean isAutoUpdateCheckEnabled() {
        return false;
    }

    /**
     * No support address is named in this build.
     */
    public static boolean isCustomerSupportEnabled() {
        return false;
    }

    public static boolean isHelpEnabled() {
        return true;
    }

    /**
     * No beta programme: null.
     */
    public static String getBetaTestingUrl() {
        return null;
    }

    /**
     * The store page of the English dictionary app offered beside the installed dictionaries;
     * none in this build.
     */
    public static String getEnglishDictionaryUrl() {
        return null;
    }

    /**
     * The store page listing more dictionary apps; none in this build.
     */
    public static String getDictionariesAdUrl() {
        return null;
    }
}
