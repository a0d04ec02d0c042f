package com.fenlerel.connect.client.connect;

/**
 * The cloud settings the About screen's diagnostics list: the servers (all the app's one server,
 * the setting ConnectEndpoints reads) and the push-messaging ids, which this build has none of.
 */
public final class ItemsListenerHolder {
    /**
     * Shows the diagnostics without the taps that unlock them; off.
     */
    public static final boolean debugMode = false;

    private ItemsListenerHolder() {
    }

    public static String getConnectServer() {
        return ConnectEndpoints.getServerUrl();
    }

    public static String getConnectWebServer() {
        return ConnectEndpoints.getServerUrl();
    }

    public static String getOfficeSuiteServer() {
        return ConnectEndpoints.getServerUrl();
    }

    public static String getFirebaseApplicationId() {
        return null;
    }

    public static String getFirebaseApiKey() {
        return null;
    }

    public static String getFirebaseNotificationApplicationId() {
        return null;
    }

    public static String getFirebaseNotificationApiKey() {
        return null;
    }

    public static String getFirebaseNotificationSenderId() {
        return null;
    }

    public static boolean isIapTestEnabled() {
        return false;
    }
}
