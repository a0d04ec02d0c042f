/*
 * Adapts myTarget's MyTargetView banner to the AerServ partner-provider contract, keeping one
 * shared instance that getInstance creates or reconfigures under a lock. loadPartnerAd parses a
 * numeric slot id, builds the view, sets its listener and starts loading. Callbacks set the loaded
 * and failed flags that the query methods return. On load, the callback raises an impression event
 * and moves the view into viewGroup, sized from that container's layout params. Clicks become
 * AD_CLICKED events, and terminatePartnerAd destroys the view directly on the calling thread.
 */
package com.aerserv.sdk.adapter.asmytargetsdk;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.aerserv.sdk.AerServEvent;
import com.my.target.ads.MyTargetView;

import java.util.Properties;

import org.json.JSONException;

import unnamed.AerServLog;
import unnamed.AerServLog.LogLevel;
import unnamed.AerServPartnerProvider;
import unnamed.BannerAdProvider;

public class ASMyTargetSdkBannerProvider extends AerServPartnerProvider {

    private final static String LOG_TAG = ASMyTargetSdkBannerProvider.class.getSimpleName();
    private static final Object monitor = new Object();
    private static ASMyTargetSdkBannerProvider instance = null;

    /**
     * A new view replaces this on each load; it stays non-null until terminatePartnerAd clears it.
     */
    private MyTargetView myTargetView;

    private boolean adLoaded = false;
    private boolean adFailed = false;

    /**
     * Get the singleton instance of ASMyTargetSdkBannerProvider.
     *
     * @param properties the properties of this provider.
     * @return the singleton instance of ASMyTargetSdkBannerProvider.
     */
    public static BannerAdProvider getInstance(Properties properties) throws JSONException {
        checkDependency("com.my.target.ads.MyTargetView");
        synchronized (monitor) {
            if (instance == null) {
                instance = new ASMyTargetSdkBannerProvider();
                instance.initNewInstance(properties);
            } else {
                instance.initExistingInstance(properties);
            }
        }
        return instance;
    }

    private ASMyTargetSdkBannerProvider() {
        super("MyTargetSdk", 8000L);
    }

    @Override
    public void initializePartnerAd() {
        // A non-Activity context is only logged; setup continues and loading is still attempted.
        if (!(getContext() instanceof Activity)) {
            AerServLog.log(LogLevel.ERROR, LOG_TAG, "Context is not of type Activity.");
        }
    }

    @Override
    public void configureRequest(Properties samplableAdCustomParameters) {
        super.configureRequest(samplableAdCustomParameters);
        // Clears the previous request's outcome held by the shared instance.
        adLoaded = false;
        adFailed = false;
    }

    @Override
    public void loadPartnerAd() {
        // Cleared again here so that a load that skipped configureRequest still starts from a
        // clean state.
        adLoaded = false;
        adFailed = false;

        int slotId;
        try {
            // Any failure is caught, whether it is a missing property or a non-numeric value such
            // as "abc" throwing NumberFormatException. It sets adFailed and returns before any
            // view is built.
            slotId = Integer.parseInt(getProperty("MyTargetSlotId", true));
        } catch (Exception e) {
            AerServLog.log(LogLevel.ERROR, LOG_TAG, "MyTarget requires a valid slotId ", e);
            adFailed = true;
            return;
        }

        myTargetView = new MyTargetView(getContext());
        myTargetView.init(slotId, 0, false);
        // The listener is attached before load() is called, so the result always reaches the
        // flags.
        myTargetView.setListener(new MyTargetView.MyTargetViewListener() {
            @Override
            public void onLoad(@NonNull MyTargetView myTargetView) {
                AerServLog.log(LogLevel.INFO, LOG_TAG, "MyTarget onLoad().");

                adLoaded = true;
                // The impression is reported as soon as the ad loads, before the view is placed.
                onAerServEvent(AerServEvent.AD_IMPRESSION, null);

                // Android's addView rejects a child that already has a parent, so the view is
                // detached from any earlier container first.
                if(myTargetView.getParent() != null){
                    ((ViewGroup) myTargetView.getParent()).removeView(myTargetView);
                }

                // With no container the ad still counts as loaded but is not shown.
                if (viewGroup != null) {
                    // Copies the container's width and height values. For example, a container
                    // width of MATCH_PARENT (-1) gives the banner MATCH_PARENT too.
                    myTargetView.setLayoutParams(
                            new RelativeLayout.LayoutParams(viewGroup.getLayoutParams().width,
                                    viewGroup.getLayoutParams().height));
                    viewGroup.addView(myTargetView);
                }

            }

            @Override
            public void onNoAd(@NonNull String reason, @NonNull MyTargetView myTargetView) {
                AerServLog.log(LogLevel.INFO, LOG_TAG, "MyTarget onNoAd(): " + reason + ".");
                // Every no-ad result counts as an ordinary failure; no connection flag exists in
                // this provider.
                adFailed = true;
            }

            @Override
            public void onClick(@NonNull MyTargetView myTargetView) {
                AerServLog.log(LogLevel.INFO, LOG_TAG, "MyTarget onClick().");
                onAerServEvent(AerServEvent.AD_CLICKED, null);
            }
        });

        myTargetView.load();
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
        // Always false, because no failure here is classed as a connection error.
        return false;
    }

    @Override
    public void terminatePartnerAd() {
        // The null check makes calling terminate before any load, or calling it twice, do nothing.
        if (myTargetView != null) {
            myTargetView.destroy();
            myTargetView = null;
        }
    }

}
