package com.mb.android.ads;

import android.app.Activity;

/**
 * Ads stand-in: an interstitial ad. None is ever loaded here.
 */
public class InterstitialAdWrapper
    {
    public void processActivityForImmersiveMode(Activity activity)
        {
        }
    }
