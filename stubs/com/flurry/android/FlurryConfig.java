// Stand-in for the Flurry remote config SDK (com.flurry.android): no server, so a fetch reports
// an error (not retrying) and every value is its default.
package com.flurry.android;

import java.util.ArrayList;
import java.util.List;

public final class FlurryConfig {
    private static final FlurryConfig INSTANCE = new FlurryConfig();
    private final List<FlurryConfigListener> listeners = new ArrayList<>();

    private FlurryConfig() {
    }

    public static FlurryConfig getInstance() {
        return INSTANCE;
    }

    public void registerListener(FlurryConfigListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void fetchConfig() {
        for (FlurryConfigListener l : new ArrayList<>(listeners))
            l.onFetchError(false);
    }

    public boolean activateConfig() {
        return false;
    }

    public String getString(String key, String defaultValue) {
        return defaultValue;
    }
}
