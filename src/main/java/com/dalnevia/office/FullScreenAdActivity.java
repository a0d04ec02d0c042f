/*
 * Base activity that ties interstitial ads and the rate dialog to the activity lifecycle and to
 * finishing. onCreate gets an interstitial wrapper, and onResume builds its ad once remote config
 * is ready. When the wrapper path is unavailable, isLowMemory calls onComplete to build an AdLogic
 * interstitial instead. finish() counts a launch and may show a RateDialog whose callback calls
 * finish again. It then checks several flags before ending the task and showing whichever ad is
 * ready. canFinish, launchCounted, dialogShowing and adRequested are shared between these paths
 * and the ad callbacks.
 */
package com.dalnevia.office;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.mb.android.ads.AdHelper;
import com.mb.android.ads.AdLogic;
import com.mb.android.ads.AdLogicFactory;
import com.mb.android.ads.InterstitialAdWrapper;
import com.fenlerel.android.AppContext;
import com.fenlerel.config.RemoteConfig;
import com.fenlerel.debug.DebugFlags;
import com.fenlerel.registration2.PremiumManager;
import com.dalnevia.android.ui.dialogs.RateDialog;
import com.dalnevia.libfilemng.FileBrowserActivity;
import com.dalnevia.office.exceptions.ErrorReporter;
import com.dalnevia.office.fragment.invites.InvitesFragment;
import com.dalnevia.office.io.ConnectionMonitor;
import com.dalnevia.office.logging.AppLogger;
import com.dalnevia.office.monetization.PreferenceStore;
import com.dalnevia.office.ui.ExitOnDestroyActivity;
import com.dalnevia.office.util.DialogUtils;

/**
 * Base class for Activity with full screen ad for other activities.
 * After onPause() we consider that a full-screen ad was shown if it was requested before.
 */
public abstract class FullScreenAdActivity extends ExitOnDestroyActivity implements AdLogic.AdCallback, ErrorReporter.ErrorListener {
    InterstitialAdWrapper interstitialAd;

    /**
     * Second ad source, used when the wrapper is null or ads are disabled; finish() treats a null
     * value as having no ad to show.
     */
    private final AdLogic adLogic = AdLogicFactory.createAdLogic();
    private FileBrowserActivity.AdListener adCallback = null;
    /**
     * Read from remote config when the rate dialog is offered; when true, a declined rating leaves
     * canFinish set and the invites auto-show check in finish() is skipped.
     */
    private boolean rateSkipped = false;

    private static String rateSkippedKey = "showAdWhenRateSkippedOnFinish";

    /**
     * Cleared by onAdClosed, by the invites check and by most rate results, and set again by
     * isLowMemory; while false, finish() ends the activity without showing an ad.
     */
    public boolean canFinish = true;
    /** Whether finishing also removes the activity's task (true until told otherwise). */
    private boolean removeTaskOnFinish = true;
    /**
     * True while the RateDialog is up; finish() returns at once, so the dialog's callback is what
     * ends the activity.
     */
    boolean dialogShowing = false;

    /**
     * Set when showInterstitialAd reports success; onPause then marks adShown, because the ad
     * appearing pauses this activity.
     */
    private boolean adRequested = false;
    private boolean adShown = false;
    /**
     * Set only on a fresh create; finish() counts the launch and offers the rate dialog once, then
     * clears it so the callback's call back into finish skips that step.
     */
    private boolean launchCounted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation only adShown is restored; ad setup and launch counting run only on a fresh
        // start, so launchCounted stays false after a restore.
        if (savedInstanceState != null) {
            adShown = savedInstanceState.getBoolean("_adShown");
            return;
        }

        adRequested = false;

        Intent intent = getIntent();
        // A missing intent turns ads off; a missing extra defaults to 5, which counts as asking
        // for ads.
        final boolean showAds = (intent != null && intent.getIntExtra("show_advert_request_extra", 5) == 5);
        launchCounted = true;

        interstitialAd = AdHelper.getAdWrapper(this);

        if (showAds) {
            if (shouldShowAds()) {
                RemoteConfig.runWhenReady(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Runs only when the wrapper path is unavailable: after one second
                        // isLowMemory calls onComplete to build the AdLogic ad, and if posting
                        // throws it is called at once.
                        if (!AdLogicFactory.isAdsEnabled() || interstitialAd == null) {
                            try {
                                AppContext.handler.postDelayed(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        try {
                                            isLowMemory();
                                        }
                                        catch (Throwable ignored) {}
                                    }
                                }, 1000L);
                            }
                            catch (final Throwable ex) {
                                isLowMemory();
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ConnectionMonitor.start();

        RemoteConfig.runWhenReady(new Runnable()
        {
            @Override
            public void run()
            {
                if (AdLogicFactory.isAdsEnabled() && interstitialAd != null)
                {
                    interstitialAd.create(FullScreenAdActivity.this);
                }
            }
        });
    }

    private static boolean shouldShowAds() {
        return !PremiumManager.getInstance().isPremium();
    }



    @Override
    public void onPause() {
        super.onPause();

        if (DebugFlags.EDITOR_LAUNCHER_DEBUG.on) {
            new StringBuilder().append("onPause() _adRequested:").append(adRequested).append(" ").append(getClass().getName()).toString();
        }
        if (adRequested) {
            adShown = true;
        }
        ConnectionMonitor.stop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("_adShown", adShown);
    }

    @Override
    public final void onComplete()
    {
        RemoteConfig.runWhenReady(new Runnable()
        {
            @Override
            public final void run()
            {
                // Returns early when the wrapper will supply the ad, so only one ad source is
                // built.
                if ((AdLogicFactory.isAdsEnabled() && interstitialAd != null)) return;

                AdLogic.AdResult adResult = AdLogicFactory.getAdResult();
                if (adResult.isValid() && adLogic != null) {
                    adCallback = new FileBrowserActivity.AdListener(FullScreenAdActivity.this);
                    adLogic.createInterstitialAd(FullScreenAdActivity.this, adResult, adCallback);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        if (interstitialAd != null && interstitialAd.isInitialized()) {
            interstitialAd.destroy();
        }
        super.onDestroy();
    }



    @Override
    public void finish() {
        if (DebugFlags.EDITOR_LAUNCHER_DEBUG.on) {
            new StringBuilder().append("finish() ").append(getClass().getName()).toString();
        }

        if (dialogShowing)
            return;

        if (launchCounted) {
            // Count this launch for the rate dialog
            AppLogger.log(3, "RateDialog", "incrementNumLaunches");
            // The shared store is created lazily before counting; a failed read or write is
            // ignored and the rate check still runs.
            if (RateAppHelper.prefs == null) {
                RateAppHelper.prefs = new PreferenceStore("rate_dialog_prefs");
            }
            try {
                int numLaunches = RateAppHelper.prefs.getInt("num_launches", 0) + 1;
                RateAppHelper.prefs.putInt("num_launches", numLaunches);
            } catch (Throwable th) {
            }

            if (RateAppHelper.shouldShowRate())
            {
                rateSkipped = RemoteConfig.getBoolean(rateSkippedKey, false);

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        RateAppHelper.Callback callback = new RateAppHelper.Callback()
                        {
                            @Override
                            public void onRateResult(boolean result)
                            {
                                // canFinish stays true only when rateSkipped is true and the user
                                // declined, and then activity.finish() re-enters the normal path;
                                // in every other case the task ends with no ad.
                                if (!rateSkipped || result)
                                    canFinish = false;

                                final FullScreenAdActivity activity = FullScreenAdActivity.this;
                                Log.e("FullScreenAdActivity", "FullScreenAdActivity  setResult: -1");
                                dialogShowing = false;

                                if (canFinish) {
                                    activity.finish();
                                } else {
                                    if (DebugFlags.EDITOR_LAUNCHER_DEBUG.on) {
                                        new StringBuilder().append("forceFinish() ").append(activity.getClass().getName()).toString();
                                    }
                                    finishAndRemoveTask();
                                }
                            }
                        };

                        FullScreenAdActivity activity = FullScreenAdActivity.this;
                        // shouldShowRate is checked again on the UI thread; if building or showing
                        // the dialog throws, dialogShowing is reset so a later finish() is not
                        // blocked.
                        if (activity != null && RateAppHelper.shouldShowRate())
                        {
                            try {
                                Dialog dialog = new RateDialog(activity, callback);
                                dialog.setCanceledOnTouchOutside(false);
                                dialogShowing = true;
                                DialogUtils.showDialog(dialog);
                            } catch (Throwable th) {
                                dialogShowing = false;
                            }
                        }
                    }
                });

                // Finishing is left to the dialog callback; clearing launchCounted means the next
                // finish() neither counts a second launch nor offers the dialog again.
                launchCounted = false;
                return;
            }
        }

        boolean needFinish = true;
        // If invites will auto-show, the activity stays open: needFinish false skips the finish
        // below, and canFinish false means no ad is shown.
        if (!dialogShowing && !rateSkipped && InvitesFragment.shouldAutoShow(this)) {
            canFinish = false;
            needFinish = false;
            this.launchCounted = false;
        }

        adShown = false;
        adRequested = false;

        // Any one of these ends the activity without an ad: finishing blocked, a premium user, an
        // invalid ad result, no AdLogic, or neither a ready wrapper nor a loaded AdLogic ad.
        if (!canFinish || !shouldShowAds() || !AdLogicFactory.isResultValid(AdLogicFactory.getAdResult()) || adLogic == null ||
                !((interstitialAd != null && interstitialAd.isInitialized()) || (adCallback != null && adCallback.loaded))) {
            // user has quitted this activity and there is no ad to show, so finish it!
            if (needFinish)
                finishAndRemoveTask();
            return;
        }

        finishAndRemoveTask();

        if (AdLogicFactory.shouldShowInterstitial()) {
            if(interstitialAd != null && interstitialAd.isInitialized()) {
                interstitialAd.show(this);
            }
            else {
                boolean shown = adLogic.showInterstitialAd();
                adRequested = shown;
            }
        }
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(AdHelper.prepareIntent(intent));
    }

    /**
     * Builds the AdLogic ad through onComplete and then sets canFinish back to true; anything
     * thrown is swallowed.
     */
    protected final void isLowMemory()
    {
        try
        {
            onComplete();
            canFinish = true;
        }
        catch (Throwable ex)
        {
        }
    }

    @Override
    public final void onAdClosed()
    {
        // After an ad closes, canFinish false makes the next finish() end the activity without
        // showing another ad, and launchCounted false skips the rate dialog.
        canFinish = false;
        launchCounted = false;
    }



    public void setRemoveTaskOnFinish(boolean remove) {
        removeTaskOnFinish = remove;
    }

    @Override
    public void finishAndRemoveTask() {
        // With removeTaskOnFinish false, every task removal in this class becomes a plain
        // finish().
        if (removeTaskOnFinish)
            super.finishAndRemoveTask();
        else
            super.finish();
    }
}
