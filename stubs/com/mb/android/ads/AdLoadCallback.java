package com.mb.android.ads;

/**
 * Ads stand-in: callback of an ad request (the ad SDK is not available here).
 */
public interface AdLoadCallback
    {
    void onAdLoaded();

    void onAdFailedToLoad(int errorCode);
    }
