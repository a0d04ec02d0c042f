package com.dalnevia.office.config;

/**
 * Build-wide settings read through AppConfig.instance.
 */
public class AppConfig {
    public static final AppConfig instance = new AppConfig();

    public boolean isFontsPromoEnabled() {
        return true;
    }
}
