/*
 * The interface an ad provider implements: it creates and shows interstitials, loads native ads,
 * builds native-advanced and banner views, and pauses, resumes and destroys a view. AdResult
 * describes what to load and whether it may be shown. AdContainer builds banners through
 * createAdView or createNativeAdViewAdvanced and forwards activity lifecycle calls to the last
 * three methods.
 */
package com.mb.android.ads;

import android.content.Context;
import android.view.View;

import com.fenlerel.config.RemoteConfig;

public interface AdLogic {

    interface AdResult {
        boolean isValid();

        int getAdType();

        String getAdId();

        String getProviderName();
    }

    /**
     * Each position carries a reload delay in milliseconds: BANNER gets 30 s → 30000, and the
     * others 0. The two-argument constructor starts from its default and, on each remote config
     * update, replaces it with the configured seconds × 1000.
     */
    enum NativeAdPosition {
        BANNER(30),
        FC_CONVERT,
        FC_NOTIFICATION_ACTIVITY,
        OS_RECENT_FILES_GRID,
        OS_RECENT_FILES_LIST,
        OS_CHATS_LIST,
        OS_HOME_MODULE;

        long _reloadDelay = 0;

        NativeAdPosition() {
            this(0);
        }

        NativeAdPosition(final long defaultSeconds) {
            _reloadDelay = defaultSeconds * 1000;
        }

        NativeAdPosition(final long defaultSeconds, final String configKey) {
            this(defaultSeconds);
            RemoteConfig.runOnUpdate(new Runnable() {
                @Override
                public void run() {
                    _reloadDelay = RemoteConfig.getInt(configKey, (int) defaultSeconds) * 1000;
                }
            });
        }

        final public long getReloadDelayInMS() {
            return _reloadDelay;
        }
    }

    interface AdCallback {
        void onComplete();
    }

    interface NativeAdHandle {
        boolean isLoaded();

        boolean isFailed();
    }

    void createInterstitialAd(Context context,
                              AdLogic.AdResult res,
                              final InterstitialAdListener callback);

    boolean showInterstitialAd();

    NativeAdHandle loadNativeAd(AdLogic.AdResult res, final AdLoadCallback callback);

    View createNativeAdViewAdvanced(final Context context, final AdLogic.AdResult res, final AdLoadCallback callback, final NativeAdPosition adPos);

    View showNativeAdViewAdvanced(final Context context, AdLogic.NativeAdHandle nativeAdHandler, final NativeAdPosition adPos);

    View createAdView(final Context context, AdLogic.AdResult res, final AdLoadCallback callback);

    void resumeAdView(View view);

    void pauseAdView(View view);

    void destroyAdView(View view);
}
