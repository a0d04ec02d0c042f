package com.mb.android.ads;

import android.app.Activity;

/**
 * Ads stand-in: no ad network is available here, so there is no banner (null).
 */
public final class AdBannerFactory
    {
    private AdBannerFactory()
        {
        }

    public static AdBanner create(Activity activity)
        {
        return null;
        }
    }
