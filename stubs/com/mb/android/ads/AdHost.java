package com.mb.android.ads;

import android.app.Activity;
import android.view.View;

/**
 * Ads stand-in: an activity that holds native ads for its lists. The adapters' names for the same
 * calls are kept as defaults.
 */
public interface AdHost
    {
    AdLogic.NativeAdHandle getFirstNativeAd();

    AdLogic.NativeAdHandle getSecondNativeAd();

    boolean hasNativeAd(boolean isPlacementCheck);

    AdLogic getAdLogic();

    void setAdListener(AdLoadCallback listener);

    default AdLogic.NativeAdHandle getFirstAd()
        {
        return getFirstNativeAd();
        }

    default AdLogic.NativeAdHandle getSecondAd()
        {
        return getSecondNativeAd();
        }

    default boolean isAdEnabled(boolean isPlacementCheck)
        {
        return hasNativeAd(isPlacementCheck);
        }

    default void setAdLoadCallback(AdLoadCallback callback)
        {
        setAdListener(callback);
        }

    /** The view shown where an ad failed to load: the host's fallback view. */
    default View getFailedAdView()
        {
        return createFallbackAdView();
        }

    /** The host's own view for a failed ad: none. */
    default View createFallbackAdView()
        {
        return null;
        }

    /** Loads the native ads again; force also after a failed round. */
    default void reloadNativeAd(boolean force)
        {
        }

    /** Whether the host is paused (ads are not refreshed then). */
    default boolean isPaused()
        {
        return false;
        }

    Activity getActivity();
    }
