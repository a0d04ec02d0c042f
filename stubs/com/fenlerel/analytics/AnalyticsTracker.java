// Stand-in for the analytics tracker (no analytics service here): always disabled.
package com.fenlerel.analytics;

public final class AnalyticsTracker {
    private AnalyticsTracker() {
    }

    public static boolean isAnalyticsEnabled() {
        return false;
    }
}
