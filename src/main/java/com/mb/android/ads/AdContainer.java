/*
 * Hosts a banner ad in a FrameLayout, alongside a fallback child (id ad_ms_image) that is shown
 * when the banner fails. After inflation it waits for remote config. Then, if ads are not disabled
 * and the provider result is valid, it posts a delayed load that sets up the fallback and calls
 * showBanner, which asks AdLogic for the banner view and inserts it at child index 0.
 * BannerListener callbacks switch the fallback on and off through posted runnables. The static
 * resumeAds, pauseAds, refreshAds and destroyAds find the container by R.id.ad_layout and drive
 * the AdLogic lifecycle; resumeAds also starts a LicenseReceiver whose callback re-runs
 * updateBanner.
 */
package com.mb.android.ads;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fenlerel.android.AppContext;
import com.fenlerel.config.RemoteConfig;
import com.fenlerel.office.common.R;
import com.fenlerel.registration2.LicenseReceiver;
import com.fenlerel.util.net.NetworkUtils;
import com.dalnevia.android.ui.VersionCompatibilityUtils;
import com.dalnevia.android.ui.ViewUtils;
import com.dalnevia.office.logging.AppLogger;

public class AdContainer extends FrameLayout implements View.OnClickListener, LicenseReceiver.Listener {

    /**
     * Checked for null before use, so a null from the factory leaves the container without a
     * banner rather than crashing.
     */
    protected final AdLogic adLogic = AdLogicFactory.createAdLogic(true);
    /**
     * Non-null while a banner is attached; showBanner returns early in that state, so a second
     * banner is never stacked on the first.
     */
    protected View bannerView;

    /**
     * Three states: null follows the provider result alone, true forces the container visible (set
     * by reloadBanner), and false blocks a new banner in updateBanner and lets an invalid result
     * hide the container.
     */
    public Boolean adEnabled;
    /**
     * A fresh BannerListener is made on each banner creation; onMeasure reports failures through
     * whichever one is current.
     */
    protected BannerListener listener = null;

    /**
     * Orientation at inflation or at the last restart; handleConfigChange compares against it so
     * the banner is rebuilt only on a real rotation.
     */
    int lastOrientation;

    private LicenseReceiver licenseChecker;
    /**
     * Set by pauseAds and cleared by resumeAds; while true, rotations do not restart the banner.
     */
    private boolean paused = false;
    private View fallbackImage;

    /**
     * Runnable to use for showing the fallback image, after error.
     */
    protected Runnable showFallbackRunnable = new Runnable() {
        public void run() {
            // removeBanner sets the fallback child to GONE as part of its cleanup, so making it
            // visible has to come after that call.
            removeBanner();
            fallbackImage.setVisibility(View.VISIBLE);
        }
    };

    protected Runnable hideFallbackRunnable = new Runnable() {
        public void run() {
            fallbackImage.setVisibility(View.GONE);
        }
    };

    /**
     * Get the banner result to load.
     * @return the result to load.
     */
    protected AdLogic.AdResult getAdProviderResult() {
        // Called again on each load, update, restart and listener callback, so an override sees
        // current configuration every time.
        return AdLogicFactory.getBannerResult();
    }

    public AdContainer(Context context) {
        super(context);
    }

    public AdContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        lastOrientation = getResources().getConfiguration().orientation;

        // Nothing runs until remote config is ready; if ads are disabled the container keeps
        // whatever visibility it was inflated with.
        RemoteConfig.runWhenReady(new Runnable() {
            @Override
            public void run() {
                if(!AdLogicFactory.isDisabled()) {
                    AdLogic.AdResult res = getAdProviderResult();
                    if (res.isValid()) {
                        postLoadBanner(res);
                    } else {
                        // An invalid result at startup hides the whole container instead of
                        // showing an empty area or the fallback.
                        ViewUtils.hide(AdContainer.this);
                    }
                }
            }
        } , getContext());
    }

    /**
     * Carries the result into a delayed post; anything thrown is swallowed so a failed load does
     * not propagate out of the message loop.
     */
    final class DelayedBannerRunnable implements Runnable {
        private AdLogic.AdResult result = null;

        protected DelayedBannerRunnable(AdLogic.AdResult result) {
            this.result = result;
        }

        @Override
        public void run() {
            try {
                loadBannerSafely(result);
            } catch (Throwable e) {
            }
        }
    }

    protected final void loadBannerSafely(AdLogic.AdResult result) {
        try {
            // The fallback must be looked up first, because showBanner can call onAdFailedToLoad
            // synchronously when offline, and that callback only acts when fallbackImage is set.
            initFallbackImage();
            showBanner(result);
        } catch (Throwable e) {
        }
    }

    /**
     * Without a Handler (the view is not yet attached) the load runs at once; otherwise it runs
     * after 1000 ms, and if posting throws it runs at once.
     */
    protected final void postLoadBanner(AdLogic.AdResult result) {
        Handler handler = getHandler();
        if (handler == null) {
            loadBannerSafely(result);
        } else {
            try {
                handler.postDelayed(new DelayedBannerRunnable(result), 1000);
            } catch (Throwable e) {
                loadBannerSafely(result);
            }
        }
    }

    /**
     * Example: valid result, no banner, adEnabled null → container shown, fallback looked up once,
     * banner built. Invalid result with adEnabled false → container hidden and any banner removed.
     * Invalid result with adEnabled true → nothing changes. Exceptions are swallowed.
     */
    public final void updateBanner() {
        try {
            AdLogic.AdResult res = getAdProviderResult();
            if (res.isValid()) {
                if (bannerView == null && (adEnabled == null || adEnabled)) {

                    ViewUtils.show(this);

                    if(fallbackImage == null){
                        initFallbackImage();
                    }

                    showBanner(res);
                }

                if (adEnabled != null && adEnabled) {
                    ViewUtils.show(this);
                }

            } else if (adEnabled == null || !adEnabled) {
                ViewUtils.hide(this);

                if (bannerView != null) {
                    removeBanner();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Forcing adEnabled to true makes updateBanner build a banner even when the container was
     * hidden earlier.
     */
    public final void reloadBanner() {
        adEnabled = true;
        ViewUtils.show(this);
        updateBanner();
    }

    /**
     * Needs a child with id ad_ms_image; without one, findViewById returns null and the next call
     * throws into the callers' catch blocks.
     */
    private void initFallbackImage() {
        fallbackImage = findViewById(R.id.ad_ms_image);
        fallbackImage.setClickable(true);
        fallbackImage.setOnClickListener(this);
    }

    /**
     * Show the banner.
     * @param res the banner ad.
     */
    protected synchronized void showBanner(final AdLogic.AdResult res) {
        if (adLogic == null) {
            AppLogger.log(Log.DEBUG, AdLogicFactory.LOG_TAG,
                    "Cannot create adLogic");
        } else {
            if (res.isValid()) {
                if (bannerView != null) {
                    return;
                }
                
                // The listener is created before the network check so that the offline path below
                // has a listener to report error code 2 to.
                listener = new BannerListener();

                if (NetworkUtils.isNetworkAvailable()) {
                    // A null view only gets a log entry; the fallback is left as it is because no
                    // failure callback fires.
                    bannerView = adLogic.createAdView(getContext(), res, listener);
                    if (bannerView != null) {
                        AppLogger.log(Log.DEBUG, AdLogicFactory.LOG_TAG,
                                "Show banner");
                        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

                        //banner must be added as index 0
                        addView(bannerView, 0, lp);
                    } else {
                        AppLogger.log(Log.DEBUG, AdLogicFactory.LOG_TAG, "Cannot show banner");
                    }
                } else {
                    // 2: network error
                    listener.onAdFailedToLoad(2);
                    AppLogger.log(Log.DEBUG, AdLogicFactory.LOG_TAG, "No internet connection");
                }

            } else {
                AppLogger.log(Log.DEBUG, AdLogicFactory.LOG_TAG, "Skip banner");
            }
        }
    }

    /**
     * Children are visited from last to first so that removing one does not shift the indices
     * still to be visited; every child except the fallback is removed, and the fallback is hidden.
     * Does nothing unless both a banner and adLogic exist.
     */
    private void removeBanner() {
        if ((bannerView != null) && (adLogic != null)) {

            final int childCount = this.getChildCount();
            for (int i = childCount - 1; i >= 0; i--) {
                final View child = getChildAt(i);
                if(child.getId() != R.id.ad_ms_image) {
                    removeView(child);
                } else {
                    child.setVisibility(GONE);
                }
            }

            // The provider's view is destroyed only after it has been detached, and the field is
            // cleared so showBanner can create a new one.
            adLogic.destroyAdView(bannerView);
            bannerView = null;
        }
    }

    /**
     * Hide the banner if ads are no longer allowed
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            updateVisibility();
        }
    }

    /**
     * Runs on regained focus: if ads are no longer allowed, it tears down whichever is present, a
     * banner or a visible fallback, by hiding the container and removing all its children.
     */
    private void updateVisibility() {
        if (bannerView != null) {
            if (!AdLogicFactory.isAdAllowed()) {
                setVisibility(View.GONE);
                removeAllViews();

                if ((bannerView != null) && (adLogic != null)) {
                    adLogic.destroyAdView(bannerView);
                    bannerView = null;
                }
            }
        } else if (fallbackImage != null && fallbackImage.getVisibility() == VISIBLE) {
            if (!AdLogicFactory.isAdAllowed()) {
                setVisibility(View.GONE);
                removeAllViews();
                fallbackImage.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The type comes from AdContainerFailbackChooser when the fallback is one; any other
        // fallback view uses the default type string.
        if (v == fallbackImage) {
            String type;
            if (fallbackImage instanceof AdContainerFailbackChooser) {
                type = ((AdContainerFailbackChooser) fallbackImage).getFailbackType();
            } else {
                type = "FenlerelApps";
            }
            AdLogicFactory.openAdLink(ViewUtils.getActivity(getContext()), getBannerPlace(), type);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handleConfigChange(newConfig);
    }

    /**
     * Acts only when a banner exists, the orientation differs and the ads are not paused;
     * lastOrientation is updated only after a restart, so a rotation made while paused is picked
     * up when resumeAds calls this again.
     */
    private void handleConfigChange(Configuration newConfig) {
        if ((bannerView != null) && (newConfig.orientation != lastOrientation)) {
            if (!paused) {
                restartBanner();
                lastOrientation = newConfig.orientation;
            }
        }
    }

    /**
     * Removes and rebuilds with a freshly read result; if that result is invalid, showBanner only
     * logs and the container stays empty.
     */
    protected final void restartBanner() {
        removeBanner();
        AdLogic.AdResult res = getAdProviderResult();
        showBanner(res);
    }

    /**
     * Order matters: the focus-style visibility check comes first, then the license receiver
     * starts; an invalid result takes the license-change path; a paused banner is resumed and
     * checked for rotation; and updateBanner runs last.
     */
    public static void resumeAds(Activity activity) {
        if (activity != null) {
            AdContainer adContainer = (AdContainer) activity.findViewById(R.id.ad_layout);
            if (adContainer != null) {
                adContainer.updateVisibility();
                adContainer.licenseChecker = new LicenseReceiver(adContainer);
                adContainer.licenseChecker.start();

                AdLogic.AdResult res = adContainer.getAdProviderResult();
                if (res == null || !res.isValid()) {
                    // onLicenseChanged ignores its arguments; this only resets adEnabled to null
                    // and re-runs updateBanner, which hides the container for an invalid result.
                    adContainer.onLicenseChanged(false, -1);
                }
                if ((adContainer.bannerView != null) && (adContainer.adLogic != null)) {
                    adContainer.paused = false;
                    adContainer.adLogic.resumeAdView(adContainer.bannerView);
                    adContainer.handleConfigChange(adContainer.getResources().getConfiguration());
                }

                adContainer.updateBanner();
            }
        }
    }

    /**
     * Restarts the banner of the activity's ad container.
     * @param activity the {@link android.app.Activity} contain the view.
     */
    public static void refreshAds(Activity activity){
        if (activity != null) {
            AdContainer adContainer = (AdContainer) activity.findViewById(R.id.ad_layout);
            if (adContainer != null) {
                adContainer.restartBanner();
            }
        }
    }

    /**
     * Interface method for callback for license changed
     */
    @Override
    public void onLicenseChanged(boolean isChanged, int licenseLevel) {
        adEnabled = null;
        updateBanner();
    }

    /**
     * Unregisters the license receiver so it does not outlive the paused activity, and pauses the
     * provider view; paused is set only when a banner exists.
     */
    public static void pauseAds(Activity activity) {
        if (activity != null) {
            AdContainer adContainer = (AdContainer) activity.findViewById(R.id.ad_layout);
            if (adContainer != null) {

                if (adContainer.licenseChecker != null) {
                    AppContext.unregister(adContainer.licenseChecker);
                    adContainer.licenseChecker = null;
                }

                if ((adContainer.bannerView != null) && (adContainer.adLogic != null)) {
                    adContainer.paused = true;
                    adContainer.adLogic.pauseAdView(adContainer.bannerView);
                }
            }
        }
    }

    /**
     * Destroys the banner of the activity's ad container.
     * @param activity the {@link android.app.Activity} contain the view.
     */
    public static void destroyAds(Activity activity) {
        if (activity != null) {
            AdContainer adContainer = (AdContainer) activity.findViewById(R.id.ad_layout);
            if (adContainer != null) {
                if ((adContainer.bannerView != null) && (adContainer.adLogic != null)) {
                    adContainer.adLogic.destroyAdView(adContainer.bannerView);
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (Exception ex) {
            setMeasuredDimension(0, 0);
            AppLogger.log(Log.DEBUG, AdLogicFactory.LOG_TAG, "Banner measurement failed");

            if (listener != null) {
                // 0: internal error
                listener.onAdFailedToLoad(0);
            }
        }
    }

    /**
     * Place name passed to openAdLink when the fallback is clicked; subclasses return their own.
     */
    protected String getBannerPlace() {
        return "ad_banner";
    }

     final class BannerListener implements AdLoadCallback {

        @Override
        public void onAdLoaded() {
            // A load that arrives after ads became invalid goes through the license-change path,
            // which hides the container and removes the banner.
            AdLogic.AdResult res = getAdProviderResult();
            if (res == null || !res.isValid()) {
                AdContainer.this.onLicenseChanged(false, -1);
                AppLogger.log(Log.DEBUG, AdLogicFactory.LOG_TAG, "onAdLoaded res.isValid = false !!!");
            }
            if (fallbackImage != null) {
                // Posting to the fallback view keeps the visibility change on the UI thread
                // whatever thread the provider calls back on.
                fallbackImage.post(hideFallbackRunnable);
            }
            AppLogger.log(Log.DEBUG, AdLogicFactory.LOG_TAG, "Banner loaded");
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // When the fallback banner is disabled, failures are neither shown nor logged.
            if (!VersionCompatibilityUtils.isFallbackBannerDisabled()) {
                if (fallbackImage != null) {
                    fallbackImage.post(showFallbackRunnable);
                }
                AppLogger.log(Log.DEBUG, AdLogicFactory.LOG_TAG,
                        "Banner FailedToLoad " + AdLogicFactory.getErrorText(errorCode) + " " + errorCode);
            }
        }
    }
}
