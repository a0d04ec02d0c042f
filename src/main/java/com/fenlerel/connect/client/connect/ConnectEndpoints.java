package com.fenlerel.connect.client.connect;

import com.fenlerel.config.RemoteConfig;

/**
 * Where the account service lives: the server URL comes from the configuration
 * ("connect_server_url"); without it there is none (""), and requests to it fail.
 */
public final class ConnectEndpoints {

    private ConnectEndpoints() {
    }

    public static String getServerUrl() {
        return RemoteConfig.getString("connect_server_url", "");
    }
}
