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

    /** Would load the ad for the activity; there is none to load. */
    public void create(Activity activity)
        {
        }

    public boolean isInitialized()
        {
        return false;
        }

    public void show(Activity activity)
        {
        }

    public void destroy()
        {
        }
    }
