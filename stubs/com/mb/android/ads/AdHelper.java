package com.mb.android.ads;

import android.content.Context;

/**
 * Ads stand-in: no interstitial ad exists here (null).
 */
public final class AdHelper
    {
    private AdHelper()
        {
        }

    public static InterstitialAdWrapper getAdWrapper(Context context)
        {
        return null;
        }
    }
