package com.fenlerel.registration2;

/**
 * Billing stand-in: the store's in-app purchase settings. There is no store here, so its test mode
 * is off.
 */
public final class InAppConfig {
    private InAppConfig() {
    }

    public static boolean isTestMode() {
        return false;
    }
}
