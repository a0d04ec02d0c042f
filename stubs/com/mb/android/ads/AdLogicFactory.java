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

    public static final String LOG_TAG = "Ads";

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

    public static AdLogic createAdLogic(boolean banner)
        {
        return new NoAdLogic();
        }

    public static AdLogic.AdResult getBannerResult()
        {
        return NO_PLACEMENT;
        }

    public static AdLogic.AdResult getDefaultBannerResult()
        {
        return NO_PLACEMENT;
        }

    public static AdLogic.AdResult getNativeAdvancedResult()
        {
        return NO_PLACEMENT;
        }

    /** Banner ads: off, there is no ad network. */
    public static boolean isBannerEnabled()
        {
        return false;
        }

    /** Interstitial ads through the ad wrapper: off, there is no ad network. */
    public static boolean isAdsEnabled()
        {
        return false;
        }

    /** The interstitial placement: none is valid. */
    public static AdLogic.AdResult getAdResult()
        {
        return NO_PLACEMENT;
        }

    /** The banner's placement, where Facebook's banners stand or not: none is valid. */
    public static AdLogic.AdResult getAdResult(boolean locationFb)
        {
        return NO_PLACEMENT;
        }

    /** The Facebook ad types the mediation serves through AdMob: none. */
    public static String getAdmobFacebookType()
        {
        return null;
        }

    public static boolean isResultValid(AdLogic.AdResult result)
        {
        return result != null && result.isValid();
        }

    /** Whether an interstitial is shown when an editor closes: no ad network, never. */
    public static boolean shouldShowInterstitial()
        {
        return false;
        }

    /** No ad network: ads are off. */
    public static boolean isDisabled()
        {
        return true;
        }

    /** Ads are allowed only for an unpaid licence (and there are none to show here). */
    public static boolean isAdAllowed()
        {
        return !com.fenlerel.registration2.PremiumManager.get().isPremium();
        }

    /** The fallback banner's link: no ad network, nothing to open. */
    public static void openAdLink(Activity activity, String place, String type)
        {
        }

    public static String getErrorText(int errorCode)
        {
        return getErrorName(errorCode);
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

    /** A fallback ("failback") placement for a page; with no ad network it is never valid. */
    public static class FailbackResult implements AdLogic.AdResult
        {
        private final int adType;
        private final String adId;
        public final String page;

        public FailbackResult(int adType, String adId, String page)
            {
            this.adType = adType;
            this.adId = adId;
            this.page = page;
            }

        @Override
        public boolean isValid()
            {
            return false;
            }

        @Override
        public int getAdType()
            {
            return adType;
            }

        @Override
        public String getAdId()
            {
            return adId;
            }

        @Override
        public String getProviderName()
            {
            return null;
            }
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
