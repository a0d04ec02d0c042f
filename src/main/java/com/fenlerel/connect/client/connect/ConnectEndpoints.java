package com.fenlerel.connect.client.connect;

import com.fenlerel.android.AppContext;
import com.fenlerel.connect.client.R;

/**
 * Where the account service lives: the setting "connect_server_url" of the application's
 * preferences, by default the resource of that name (a server on this machine).
 */
public final class ConnectEndpoints {

    public static final String SERVER_URL_KEY = "connect_server_url";

    private ConnectEndpoints() {
    }

    public static String getServerUrl() {
        AppContext app = AppContext.get();
        return app.getPreferences().getString(SERVER_URL_KEY, app.getString(R.string.connect_server_url));
    }
}
