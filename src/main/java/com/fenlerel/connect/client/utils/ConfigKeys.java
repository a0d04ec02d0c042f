package com.fenlerel.connect.client.utils;

/**
 * Names of the remote config's values.
 */
public final class ConfigKeys {
    /** Whether errors are reported to the analytics. */
    public static final String TRACK_ERRORS = "track_errors";

    private ConfigKeys() {
    }
}
