package com.millennialmedia;

/**
 * Stand-in of the Millennial Media SDK (the ad SDK is not part of this build): only the members the app calls; there
 * is no ad network, so nothing loads and nothing is shown.
 */
public class MMException extends Exception {
    public MMException(String message) {
        super(message);
    }
}
