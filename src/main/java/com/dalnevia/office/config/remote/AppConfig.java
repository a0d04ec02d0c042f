package com.dalnevia.office.config.remote;

import com.fenlerel.config.RemoteConfig;

/**
 * Values of the remote config that the office screens read, with their defaults.
 */
public final class AppConfig {
    private AppConfig() {
    }

    /**
     * How many times the missing-fonts prompt is shown; a negative number has no limit.
     */
    public static long getMissingFontsShowLimit() {
        return RemoteConfig.getInt("missingFontsShowLimit", 3);
    }
}
