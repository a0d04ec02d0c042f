package com.fenlerel.tagmanager;

/**
 * Remote config stand-in (the tag manager service can't be had): there is no container, a refresh
 * fetches nothing, and no value is set.
 */
public final class RemoteConfig {
    private RemoteConfig() {
    }

    public static void refresh() {
    }

    public static String getContainerId() {
        return null;
    }

    public static String getValue(String key) {
        return null;
    }
}
