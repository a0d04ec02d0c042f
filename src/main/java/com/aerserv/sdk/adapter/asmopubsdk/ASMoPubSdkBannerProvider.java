/*
 * Adapts MoPub's banner view to the AerServ partner-provider contract. A single shared instance is
 * created or reconfigured by getInstance. loadPartnerAd reads an ad-unit property, then builds,
 * attaches and loads a MoPubView on the main thread. Listener callbacks record the outcome in
 * flags that the has* query methods return, and they forward clicks, expand and collapse.
 * configureRequest clears those flags before each request, and both failure and terminate destroy
 * the view through cleanupAd.
 */
package com.aerserv.sdk.adapter.asmopubsdk;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.aerserv.sdk.AerServEvent;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.util.Properties;

import org.json.JSONException;

import unnamed.AerServLog;
import unnamed.AerServLog.LogLevel;
import unnamed.AerServPartnerProvider;

public class ASMoPubSdkBannerProvider extends AerServPartnerProvider {

    private final static String LOG_TAG = ASMoPubSdkBannerProvider.class.getSimpleName();
    /**
     * One object serves every request; getInstance creates or reconfigures it while holding
     * monitor.
     */
    private static ASMoPubSdkBannerProvider instance = null;
    private static final Object monitor = new Object();

    /**
     * Created inside the posted load runnable and cleared inside the cleanupAd runnable, so both
     * happen on the main thread.
     */
    private MoPubView moPubView = null;
    
    private String adUnitId = null;

    /**
     * Outcome flags are written by listener callbacks on the main thread and read by the query
     * methods; configureRequest resets all three.
     */
    private boolean adLoaded = false;
    private boolean adFailed = false;
    private boolean adLoadedFailedDueToConectionError = false;

    /**
     * Get the singleton instance of ASMoPubSdkBannerProvider.
     *
     * @param properties the properties of this provider.
     * @return the singleton instance of ASMoPubSdkBannerProvider.
     */
    public static ASMoPubSdkBannerProvider getInstance(Properties properties) throws JSONException {
        checkDependency("com.mopub.mobileads.MoPubView");
        // The lock makes the null check and the construction one step, so two concurrent callers
        // cannot both build an instance; later calls reuse it with the new properties.
        synchronized (monitor) {
            if (instance == null) {
                instance = new ASMoPubSdkBannerProvider();
                instance.initNewInstance(properties);
            } else {
                instance.initExistingInstance(properties);
            }
        }
        return instance;
    }

    private ASMoPubSdkBannerProvider() {
        super("MoPubSdk", 6000L);
    }

    /**
     * Nothing to prepare ahead of time; the MoPub view is built inside loadPartnerAd.
     */
    @Override
    public void initializePartnerAd() {

    }

    @Override
    public void configureRequest(Properties samplableAdCustomParameters) {
        super.configureRequest(samplableAdCustomParameters);
        // The shared instance keeps the previous request's outcome, so the flags are cleared here
        // to keep queries from reporting a stale load or failure.
        adLoaded = false;
        adFailed = false;
        adLoadedFailedDueToConectionError = false;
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
    public void loadPartnerAd() {
        AerServLog.log(LogLevel.INFO, LOG_TAG, "Attempting to load MoPub banner.");

        // pull out our ad unit, and we can't load without it
        try {
            adUnitId = getProperty("MoPubAdUnit", true);
        } catch (JSONException e) {
            AerServLog.log(LogLevel.ERROR, LOG_TAG, "Error getting MoPub Ad Unit: ", e);
            // The failure flag is set before returning, so the request fails at once.
            adFailed = true;
            // No view is created and nothing is posted to the main thread in this case.
            return;
        }

        // The view work runs later on the main looper, so this method returns before any callback
        // fires and the flags change asynchronously.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                moPubView = new MoPubView(getContext());
                moPubView.setAdUnitId(adUnitId);
                moPubView.setBannerAdListener(new MoPubView.BannerAdListener() {

                    @Override
                    public void onBannerLoaded(MoPubView banner) {
                        AerServLog.log(LogLevel.INFO, LOG_TAG, "MoPub onBannerLoaded()");
                        // Only the flag is set here; no AerServ event is raised on load.
                        adLoaded = true;
                    }

                    @Override
                    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                        AerServLog.log(LogLevel.INFO, LOG_TAG, "MoPub onBannerFailed(): " + errorCode.toString() + ".");
                        adFailed = true;
                        // Only these three codes count as connection errors; for example
                        // NO_CONNECTION sets both flags, while any other code sets only adFailed.
                        if (MoPubErrorCode.NETWORK_INVALID_STATE == errorCode ||
                                MoPubErrorCode.NO_CONNECTION == errorCode ||
                                MoPubErrorCode.NETWORK_TIMEOUT == errorCode) {
                            adLoadedFailedDueToConectionError = true;
                        }
                        // The failed view is destroyed by a separate main-thread post that runs
                        // after this callback returns.
                        cleanupAd();
                    }

                    @Override
                    public void onBannerClicked(MoPubView banner) {
                        AerServLog.log(LogLevel.INFO, LOG_TAG, "MoPub onBannerClicked()");
                        onAerServEvent(AerServEvent.AD_CLICKED, null);
                    }

                    @Override
                    public void onBannerExpanded(MoPubView banner) {
                        AerServLog.log(LogLevel.INFO, LOG_TAG, "MoPub onAdExpanded()");
                        providerListener.onExpanded();
                    }

                    @Override
                    public void onBannerCollapsed(MoPubView banner) {
                        AerServLog.log(LogLevel.INFO, LOG_TAG, "MoPub onAdCollapsed()");
                        providerListener.onCollapsed();
                    }
                });

                // add and load
                viewGroup.addView(moPubView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // The listener is set before loading starts, so every outcome reaches the flags;
                // the view already fills its container.
                moPubView.loadAd();
            }
        });
    }

    @Override
    public boolean hasPartnerAdLoadFailedDueToConnectionError() {
        // True only after onBannerFailed with one of the three connection-related codes in the
        // current request.
        return adLoadedFailedDueToConectionError;
    }

    @Override
    public void terminatePartnerAd() {
        // The destroy is queued on the main thread, so it runs after a load runnable that is
        // already posted.
        cleanupAd();
    }

    /**
     * Destruction is posted to the main thread, after any pending load. The null check is inside
     * the runnable because a failure callback and terminate can each post one, and the second must
     * not destroy a cleared view.
     */
    protected void cleanupAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (moPubView != null) {
                    moPubView.destroy();
                    moPubView = null;
                }
            }
        });
    }

}
