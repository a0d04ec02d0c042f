package com.facebook.ads;

/**
 * Stand-in of the Facebook Audience Network SDK (the ad SDK is not part of this build): only the members the app calls; there
 * is no ad network, so nothing loads and nothing is shown.
 */
public interface AdListener {
    void onError(Ad ad, AdError error);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
