package com.mb4.googlesignin;

/**
 * Google sign-in stand-in: Drive's authorization codes are never issued here.
 */
public final class GoogleSignInManager {
    private GoogleSignInManager() {
    }

    public static void handleAuthorizationCode() {
    }
}
