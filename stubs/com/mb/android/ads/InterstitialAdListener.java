package com.mb.android.ads;

/**
 * Ads stand-in: listener of an interstitial ad (the ad SDK is not available here).
 */
public interface InterstitialAdListener
    {
    }
