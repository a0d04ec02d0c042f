/*
 * Runs an InMobi banner ad unit for mediation through one shared provider object, and reports its
 * state through flags that the has... methods return. getInstance creates or re-initialises that
 * object under MONITOR. configureRequest clears the flags and takes the BannerAdUnit from the
 * request properties. loadPartnerAd attaches the listener and loads the unit on the UI thread. The
 * listener's callbacks set the loaded and failed flags, add the banner view to viewGroup, and
 * forward click, expand, collapse and left-application events to providerListener on new threads.
 * terminatePartnerAd removes the views and releases viewability tracking on the UI thread.
 */
package com.aerserv.sdk.adapter.asinmobi;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.inmobi.ads.InMobiAdRequestStatus;

import java.util.Map;
import java.util.Properties;

import org.json.JSONException;

import unnamed.AerServLog;
import unnamed.AerServPartnerProvider;
import unnamed.AdUnitBase;
import unnamed.BannerAdUnit;
import unnamed.BannerView;
import unnamed.Config;
import unnamed.UiThread;
import unnamed.ViewableAd;

public class ASInMobiBannerProvider extends AerServPartnerProvider {

    private static final String LOG_TAG = ASInMobiBannerProvider.class.getSimpleName();
    /**
     * Guards creation of the shared instance and the check-and-set of hasAdClicked in callback
     * threads, so each request reports at most one click.
     */
    private static final Object MONITOR = new Object();
    private static ASInMobiBannerProvider instance = null;

    /**
     * Set by listener callbacks and by loadPartnerAd, read by hasPartnerAdLoaded and
     * hasPartnerAdFailedToLoad, and cleared by configureRequest at the start of every request.
     */
    private Boolean adLoaded = false;
    private Boolean adFailed = false;
    private BannerAdUnit adUnit = null;
    private ViewableAd viewableAd = null;
    private boolean adLoadedFailedDueToConectionError = false;

    /**
     * Shared by onAdDisplayed, onAdInteraction and onUserLeftApplication, so whichever runs first
     * reports the click and the others skip it.
     */
    private boolean hasAdClicked = false;

    /**
     * Attached to the ad unit in loadPartnerAd; its callbacks are the only way the loaded and
     * failed flags become true, apart from the missing-unit case.
     */
    private final AdUnitBase.Listener listener = new AdUnitBase.Listener() {
        @Override
        public void onAdLoadSucceeded() {
            super.onAdLoadSucceeded();

            // If either the response or the banner view is missing, the load counts as not loaded,
            // but adFailed is not set.
            if (adUnit != null && adUnit.getAdResponse() != null) {
                if (adUnit.getBannerView() != null) {
                    final BannerView bannerView = adUnit.getBannerView();

                    // Viewability tracking starts with an empty extra-view array before the banner
                    // is added to the container.
                    viewableAd = bannerView.getViewableAd();
                    viewableAd.start();
                    viewableAd.registerViews(new View[0]);

                    // The banner fills the inherited viewGroup in both directions.
                    viewGroup.addView(bannerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    // With deferred display, adLoaded stays false from configureRequest until
                    // onAdImpressed sets it.
                    if (!adUnit.getAdResponse().needsDeferredDisplay()) {
                        adLoaded = true;
                    }
                } else {
                    adLoaded = false;
                }
            } else {
                adLoaded = false;
            }
        }

        @Override
        public void onAdLoadFailed(AdUnitBase adUnit, InMobiAdRequestStatus status) {
            super.onAdLoadFailed(adUnit, status);
            AerServLog.log(AerServLog.LogLevel.INFO, LOG_TAG, "InMobi " + "onAdLoadFailed(). " + "status = " + status);

            // Remember whether the load failed because of a connection problem.
            if (status.getStatusCode() == InMobiAdRequestStatus.StatusCode.NETWORK_UNREACHABLE || status.getStatusCode() ==
                    InMobiAdRequestStatus.StatusCode.REQUEST_TIMED_OUT) {
                adLoadedFailedDueToConectionError = true;
            }

            // A failure also clears adLoaded, so this request never reports both outcomes at once.
            adLoaded = false;
            adFailed = true;
        }

        @Override
        public void onAdShowFailed() {
            super.onAdShowFailed();
            AerServLog.log(AerServLog.LogLevel.INFO, LOG_TAG, "InMobi onAdShowFailed().");
            adFailed = true;
        }

        @Override
        public void onAdWillShow() {
            super.onAdWillShow();
            AerServLog.log(AerServLog.LogLevel.INFO, LOG_TAG, "InMobi onAdWillShow().");
        }

        // Callback method.
        @Override
        public void onAdDisplayed() {
            super.onAdDisplayed();

            final String message = "InMobi onAdDisplayed()";
            AerServLog.log(AerServLog.LogLevel.INFO, LOG_TAG, message);

            // Runs off the callback thread; the block is synchronized on MONITOR so that reading
            // and setting hasAdClicked cannot interleave with the other click handlers.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (MONITOR) {
                        if (providerListener != null) {
                            // Display counts as a click only if none has been reported yet;
                            // expansion is forwarded every time.
                            if (!hasAdClicked) {
                                hasAdClicked = true;
                                providerListener.onAdClicked();
                            }

                            providerListener.onAdExpanded();
                        }
                    }
                }
            }).start();
        }

        @Override
        public void onAdDismissed() {
            super.onAdDismissed();

            final String message = "InMobi onAdDismissed()";
            AerServLog.log(AerServLog.LogLevel.INFO, LOG_TAG, message);

            // This handler does not touch hasAdClicked, so it forwards the collapse without taking
            // MONITOR.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (providerListener != null) {
                        providerListener.onAdCollapsed();
                    }
                }
            }).start();
        }

        @Override
        public void onAdInteraction(@NonNull Map<Object, Object> map) {
            super.onAdInteraction(map);
            final String message = "InMobi onAdInteraction()";
            AerServLog.log(AerServLog.LogLevel.INFO, LOG_TAG, message);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (MONITOR) {
                        if (providerListener != null && !hasAdClicked) {
                            hasAdClicked = true;
                            providerListener.onAdClicked();
                        } else {
                            // Reached both when providerListener is null and when a click was
                            // already reported.
                            AerServLog.log(AerServLog.LogLevel.INFO, LOG_TAG, "Clicked already occurred. Ignoring second click");
                        }
                    }
                }
            }).start();
        }

        @Override
        public void onUserLeftApplication() {
            super.onUserLeftApplication();

            final String message = "InMobi onUserLeftApplication()";
            AerServLog.log(AerServLog.LogLevel.INFO, LOG_TAG, message);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (MONITOR) {
                        if (providerListener != null) {
                            // The click is reported first if still pending, then the
                            // left-application event follows every time.
                            if (!hasAdClicked) {
                                hasAdClicked = true;
                                providerListener.onAdClicked();
                            }

                            providerListener.onUserLeftApplication();
                        } else {
                            AerServLog.log(AerServLog.LogLevel.INFO, LOG_TAG, "Clicked already occurred. Ignoring second click");
                        }
                    }
                }
            }).start();
        }

        @Override
        public void onAdRewardActionCompleted(@NonNull Map<Object, Object> map) {
            super.onAdRewardActionCompleted(map);
            final String message = "InMobi onAdRewardActionCompleted()";
            AerServLog.log(AerServLog.LogLevel.INFO, LOG_TAG, message);
        }

        @Override
        public void onAdImpressed() {
            super.onAdImpressed();
            final String message = "InMobi onAdImpressed()";
            AerServLog.log(AerServLog.LogLevel.INFO, LOG_TAG, message);
            // An impression marks the ad as loaded, which covers the deferred-display case that
            // onAdLoadSucceeded leaves unset.
            adLoaded = true;
        }

        @Override
        public boolean isRewardedAd() {
            return false;
        }

        @Override
        public void onAdRenderFailed() {
            // Render and fetch failures mark the ad failed but leave the connection-error flag
            // false.
            adFailed = true;
        }

        @Override
        public void onAdFetchFailed() {
            adFailed = true;
        }

    };

    protected ASInMobiBannerProvider() {
        // The timeout is double the AerServ section timeout; for example, a section timeout of
        // 5000 gives 10000.
        super("InMobi", Config.getInstance().getSection("AerServ").timeout * 2);
    }

    public static ASInMobiBannerProvider getInstance(
            final Properties mediationProperties)
            throws JSONException {

        // The first call builds the instance and calls initNewInstance; every later call
        // re-initialises the same object with initExistingInstance.
        synchronized (MONITOR) {
            if (instance == null) {
                instance = new ASInMobiBannerProvider();
                instance.initNewInstance(mediationProperties);
            } else {
                instance.initExistingInstance(mediationProperties);
            }
        }
        return instance;
    }

    @Override
    public void configureRequest(Properties mediationProperties) {
        super.configureRequest(mediationProperties);
        // Flags are cleared before the new unit is taken. A request without an "adUnit" entry
        // leaves adUnit null, which loadPartnerAd then reports as failed.
        adFailed = false;
        adLoaded = false;
        hasAdClicked = false;
        adLoadedFailedDueToConectionError = false;
        adUnit = (BannerAdUnit) mediationProperties.get("adUnit");
    }

    @Override
    public boolean supportAdImpressionCallBack() {
        return false;
    }

    @Override
    public void initializePartnerAd() {

    }

    @Override
    public void loadPartnerAd() {
        // The load runs later on the UI thread, so its result reaches the flags only through the
        // listener.
        UiThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (adUnit != null) {
                    adUnit.setListener(listener);
                    adUnit.load();
                } else {
                    // A missing ad unit is reported as a failure so that the caller stops waiting.
                    adFailed = true;
                }
            }
        });
    }

    @Override
    public boolean hasPartnerAdLoaded() {
        return adLoaded;
    }

    @Override
    public boolean hasPartnerAdFailedToLoad() {
        return adFailed;
    }

    @Override
    public boolean hasPartnerAdLoadFailedDueToConnectionError() {
        return adLoadedFailedDueToConectionError;
    }

    @Override
    public void terminatePartnerAd() {
        UiThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (adUnit != null) {
                    // Views are removed only while an ad unit is still held; viewability tracking
                    // is released independently of that.
                    viewGroup.removeAllViews();
                    adUnit = null;
                }

                if (viewableAd != null) {
                    viewableAd.release();
                    viewableAd = null;
                }
            }
        });
    }

}
