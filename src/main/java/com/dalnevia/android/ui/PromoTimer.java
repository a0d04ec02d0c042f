package com.dalnevia.android.ui;

import com.fenlerel.prefs.PreferenceFactory;

/**
 * Named timers for promotions: a timer is scheduled once to a time ahead and is due from then.
 */
public final class PromoTimer {
    private static final PreferenceFactory prefs = PreferenceFactory.get("promo_timers");

    private PromoTimer() {
    }

    /**
     * The time the timer is due, or 0 when it was never scheduled.
     */
    public static long getTimestamp(String name) {
        return prefs.getLong(name, 0L);
    }

    public static void schedule(String name, long delayMs) {
        prefs.edit().putLong(name, System.currentTimeMillis() + delayMs).apply();
    }

    public static boolean isDue(String name) {
        long due = getTimestamp(name);
        return due != 0L && System.currentTimeMillis() >= due;
    }
}
