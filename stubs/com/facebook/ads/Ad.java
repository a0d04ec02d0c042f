package com.facebook.ads;

/**
 * Stand-in of the Facebook Audience Network SDK (the ad SDK is not part of this build): only the members the app calls; there
 * is no ad network, so nothing loads and nothing is shown.
 */
public interface Ad {
}
