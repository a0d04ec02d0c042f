package com.fenlerel.connect.client.connect;

/**
 * Cloud server stand-in: how this client names itself to the connect server (there is none here).
 */
public final class ConnectConfig {

    private ConnectConfig() {
    }

    public static String getClientType() {
        return "android";
    }
}
