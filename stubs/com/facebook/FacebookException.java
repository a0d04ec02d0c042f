package com.facebook;

/**
 * Facebook sign-in stand-in: a failure of the SDK.
 */
public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
