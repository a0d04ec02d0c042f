package com.mopub.mobileads;

/**
 * Stand-in of the MoPub SDK (the ad SDK is not part of this build): only the members the app calls; there
 * is no ad network, so nothing loads and nothing is shown.
 */
public enum MoPubErrorCode {
    NO_FILL, NETWORK_INVALID_STATE, NO_CONNECTION, NETWORK_TIMEOUT
}
