package com.mb.android.ads;

import android.app.Activity;

/**
 * Ads stand-in: a banner ad view (the ad SDK is not available here).
 */
public interface AdBanner
    {
    void initIfNotInit();

    void reload();

    boolean isBannerAttached();

    void resume(Activity activity);

    void pause();

    void destroy();
    }
