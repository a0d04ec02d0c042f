package com.fenlerel.registration2;

/**
 * Billing stand-in: the store's test mode for in-app purchases. There is no store here and no test
 * purchase, so activating it changes nothing and the licence stays unpaid.
 */
public final class IapTestMode {
    private IapTestMode() {
    }

    public static void activate() {
    }
}
