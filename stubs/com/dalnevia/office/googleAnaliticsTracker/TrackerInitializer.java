package com.dalnevia.office.googleAnaliticsTracker;

/**
 * Analytics stand-in: starts the statistics tracker once the terms are accepted; there is no
 * analytics service here, so nothing starts.
 */
public final class TrackerInitializer {
    private TrackerInitializer() {
    }

    public static void initialize() {
    }
}
