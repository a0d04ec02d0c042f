package com.fenlerel.registration2;

/**
 * Billing stand-in: purchases through the maker's web shop, which can't be had; no purchase was
 * started, so there is no token.
 */
public final class WebInApp {
    private WebInApp() {
    }

    public static String getNonceToken() {
        return null;
    }
}
