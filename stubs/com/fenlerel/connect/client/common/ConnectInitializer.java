package com.fenlerel.connect.client.common;

/**
 * Cloud-client stand-in: once the terms are accepted the client would connect to the maker's
 * cloud services, which can't be had here; nothing connects.
 */
public final class ConnectInitializer {
    private ConnectInitializer() {
    }

    public static void initialize() {
    }
}
