package com.mb.android.ads;

/**
 * Ads stand-in: a banner ad view (the ad SDK is not available here).
 */
public interface AdBanner
    {
    void initIfNotInit();

    void reload();

    boolean isBannerAttached();

    void resume(android.content.Context context);

    /** Whether the banner stands where Facebook's banners are placed. */
    void setLocationFb(boolean locationFb);

    void pause();

    void destroy();
    }
