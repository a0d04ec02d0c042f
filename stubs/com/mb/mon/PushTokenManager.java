package com.mb.mon;

/**
 * Push messaging stand-in: the device's push token. There is no push service here, so there is no
 * token.
 */
public final class PushTokenManager {

    private PushTokenManager() {
    }

    public static String getToken() {
        return null;
    }
}
