package com.facebook.ads;

/**
 * Stand-in of the Facebook Audience Network SDK (the ad SDK is not part of this build): only the members the app calls; there
 * is no ad network, so nothing loads and nothing is shown.
 */
public class AdError {
    public static final int NETWORK_ERROR_CODE = 1000;

    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getErrorCode() {
        return code;
    }

    public String getErrorMessage() {
        return message;
    }
}
