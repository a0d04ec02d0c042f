package com.fenlerel.registration2;

/**
 * Billing stand-in: whether the app is registered (paid). With the licence always unpaid here, it
 * is not.
 */
public final class RegistrationState {
    private RegistrationState() {
    }

    public static boolean isRegistered() {
        return PremiumManager.get().isPremium();
    }
}
