package com.dalnevia.office.config;

import com.fenlerel.config.RemoteConfig;

/**
 * Build-wide settings read through AppConfig.instance.
 */
public class AppConfig {
    public static final AppConfig instance = new AppConfig();

    /** How often the missing-fonts prompt shows for one app version; negative: no limit. */
    public static long getMissingFontsShowLimit() {
        return RemoteConfig.getInt("missingFontsShowLimit", 3);
    }

    public boolean isFontsPromoEnabled() {
        return true;
    }
}
