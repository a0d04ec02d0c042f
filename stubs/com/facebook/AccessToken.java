package com.facebook;

/**
 * Facebook sign-in stand-in (the SDK's service can't be had): there is never a current token.
 */
public final class AccessToken {
    private AccessToken() {
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public String getToken() {
        return null;
    }
}
