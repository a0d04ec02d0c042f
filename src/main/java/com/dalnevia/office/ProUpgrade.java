package com.dalnevia.office;

/**
 * A pending upgrade from premium to pro, recorded by the billing code. No upgrade is recorded by
 * this build's billing, so there is nothing to finish.
 */
public final class ProUpgrade {

    private ProUpgrade() {
    }

    public static void checkPending() {
    }

    /** Offers the upgrade to pro: the Go Premium screen, which has no store to buy from here. */
    public static void show(android.app.Activity activity, String label) {
        com.dalnevia.office.GoPremium.GoPremium.start(activity);
    }
}
