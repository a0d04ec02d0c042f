package com.fenlerel.connect.client.utils;

/**
 * The cloud client's helpers; the sign-in test screen shows this class's name on its theme button.
 */
public final class ConnectClientUtils {
    private ConnectClientUtils() {
    }
}
