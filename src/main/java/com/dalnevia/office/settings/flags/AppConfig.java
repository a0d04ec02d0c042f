package com.dalnevia.office.settings.flags;

/**
 * Flags of the drawer and home screen.
 */
public final class AppConfig {

    private AppConfig() {
    }

    /**
     * Whether the drawer lists a Home entry at its top; the home screen is reached through the
     * bottom navigation and the drawer's Home entry below, so it does not.
     */
    public static boolean isHomeEntryEnabled() {
        return false;
    }
}
