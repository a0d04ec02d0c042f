package com.fenlerel.cfgmanager;

/**
 * Remote config stand-in (the config manager service can't be had): no container version is
 * known and no newer one is found.
 */
public final class ConfigManager {
    public static final Config config = new Config();

    public static final class Config {
        public final String containerVersion = null;
    }

    private ConfigManager() {
    }

    public static String getNewVersion() {
        return null;
    }
}
