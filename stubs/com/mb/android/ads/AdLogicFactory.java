package com.mb.android.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * Ads stand-in: there is no ad network here, so no placement is valid, banners are off and a native
 * ad request fails at once with "no fill".
 */
public final class AdLogicFactory
    {
    public enum NativeAdsType
        {
        RECENT_FILES_OS
        }

    /** The ad SDKs' "no fill" code. */
    public static final int ERROR_NO_FILL = 3;

    private static final AdLogic.AdResult NO_PLACEMENT = new AdLogic.AdResult()
        {
        @Override
        public boolean isValid()
            {
            return false;
            }

        @Override
        public int getAdType()
            {
            return 0;
            }

        @Override
        public String getAdId()
            {
            return null;
            }

        @Override
        public String getProviderName()
            {
            return null;
            }
        };

    private AdLogicFactory()
        {
        }

    public static AdLogic createAdLogic()
        {
        return new NoAdLogic();
        }

    public static AdLogic.AdResult getNativeAdPlacement(NativeAdsType type)
        {
        return NO_PLACEMENT;
        }

    public static boolean useAdBanner()
        {
        return false;
        }

    public static void updateAds(Activity activity, boolean force)
        {
        }

    public static String getErrorName(int errorCode)
        {
        return errorCode == ERROR_NO_FILL ? "NO_FILL" : "ERROR_" + errorCode;
        }

    private static final class NoAdLogic implements AdLogic
        {
        @Override
        public void createInterstitialAd(Context context, AdResult res, InterstitialAdListener callback)
            {
            }

        @Override
        public boolean showInterstitialAd()
            {
            return false;
            }

        @Override
        public NativeAdHandle loadNativeAd(AdResult res, AdLoadCallback callback)
            {
            if (callback != null)
                callback.onAdFailedToLoad(ERROR_NO_FILL);
            return new NativeAdHandle()
                {
                @Override
                public boolean isLoaded()
                    {
                    return false;
                    }

                @Override
                public boolean isFailed()
                    {
                    return true;
                    }
                };
            }

        @Override
        public View createNativeAdViewAdvanced(Context context, AdResult res, AdLoadCallback callback, NativeAdPosition adPos)
            {
            return null;
            }

        @Override
        public View showNativeAdViewAdvanced(Context context, NativeAdHandle nativeAdHandler, NativeAdPosition adPos)
            {
            return null;
            }

        @Override
        public View createAdView(Context context, AdResult res, AdLoadCallback callback)
            {
            return null;
            }

        @Override
        public void resumeAdView(View view)
            {
            }

        @Override
        public void pauseAdView(View view)
            {
            }

        @Override
        public void destroyAdView(View view)
            {
            }
        }
    }
