package com.fenlerel.registration2;

/**
 * Stand-in for the licence registration's state: this build is never in the registration's test
 * mode (no test switches are taken from the screens).
 */
public final class RegistrationInfo {
    private RegistrationInfo() {
    }

    public static boolean isTestMode() {
        return false;
    }
}
