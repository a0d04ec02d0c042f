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

    /** Would mark an intent started from an ad-showing screen; with no ads it goes as it is. */
    public static android.content.Intent prepareIntent(android.content.Intent intent)
        {
        return intent;
        }
    }
