package com.fenlerel.registration2;

/**
 * Licence-server stand-in: once the terms are accepted the app registers the device with the
 * maker's licence server, which can't be had here; nothing is sent and the licence stays unpaid.
 */
public final class LicenseRegistration {
    private LicenseRegistration() {
    }

    public static void update() {
    }
}
