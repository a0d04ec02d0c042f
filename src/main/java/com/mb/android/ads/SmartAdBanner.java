/*
 * Shows a banner ad in a frame that stacks a fallback view, an AdMob view and a Facebook view.
 * initIfNotInit reads the preferred network from RemoteConfig, loads the unit ids and creates both
 * ad views; resume then shows or hides the frame and requests an ad from the preferred network,
 * handing off to the other one when its unit id is empty. The listeners react to results: a load
 * shows that network's view and hides the rest, while a failure tries the second network or shows
 * the fallback and arms a 30 second timer that calls resume again. reload rebuilds both ad views,
 * and destroy tears them down, including every Facebook view held in a list shared by all
 * instances.
 */
package com.mb.android.ads;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.fenlerel.android.AppContext;
import com.fenlerel.config.RemoteConfig;
import com.fenlerel.office.common.R;
import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.android.ui.ViewUtils;
import com.dalnevia.office.logging.AppLogger;
import com.dalnevia.office.util.FCUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Class handling initialization and lifecycle of ad banner views.
 */
public class SmartAdBanner extends FrameLayout implements AdBanner {

    private static final String TAG = "SmartAdBanner";
    /**
     * Minimum gap in ms between repeated requests to a network whose ad has not loaded; see
     * shouldReloadAdMob.
     */
    private static final int MIN_RELOAD_INTERVAL = 1500;
    private static final String BANNER_ADMOB_FACEBOOK = "AdMob Facebook";
    private static final String BANNER_FACEBOOK_ADMOB = "Facebook AdMob";
    private static final String BANNER_MS = "MS";
    private static final String BANNER_NONE = "None";
    /**
     * Static, so it collects the Facebook views of every instance; destroy destroys all of them,
     * and reload removes its own view before destroying it.
     */
    private static List<AdView> _adViewListFacebook = new ArrayList<>();
    private static final String TAG_MANAGER_ADD_MEDIATION_2_BANNER_FACEBOOK_ID = "adMediation2BannerFacebookId";
    private static String TAG_MANAGER_AD_MEDIATION_2_BANNER = "preferredProviderBanner";
    private static String TAG_MANAGER_AD_MEDIATION_2_VAL_ADMOB = "admob";
    private static String TAG_MANAGER_AD_MEDIATION_2_VAL_FACEBOOK = "facebook";
    /**
     * Delay in ms before the fallback path retries loading through resume.
     */
    private static final int START_OVER_INTERVAL = 30000;
    /**
     * Passed to AdLogicFactory and getFacebookUnitId when ids are loaded, so a change made through
     * setLocationFb takes effect at the next initIfNotInit or reload.
     */
    protected boolean _locationFb = true;
    private Context _context;
    private boolean _adLoadedAdMob;
    private boolean _adLoadedFacebook;
    /**
     * -1 marks a network not requested since construction or the last reload, which makes the next
     * resume request it at once.
     */
    private long _lastRequestTimeAdMob;
    private long _lastRequestTimeFacebook;
    private String _adUnitIdAdMob;
    private String _adUnitIdFacebook;
    private com.google.android.gms.ads.AdView _adViewAdMob;
    private AdView _adViewFacebook;
    private View _imageMsAdView;
    /**
     * Pending retry timer; an ordinary resume cancels it, while the timer's own resume call leaves
     * it alone.
     */
    private Timer _timer;
    /**
     * Set in initIfNotInit to one of the two mediation orders; shouldShow and the listeners branch
     * on it.
     */
    private String _bannerType;
    private boolean _isInitialised;

    public SmartAdBanner(Context context) {
        // The frame starts hidden with a black background, and the fallback view is added first so
        // the ad views added later are drawn above it.
        super(context);
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        setVisibility(View.GONE);
        setBackgroundColor(Color.BLACK);

        _context = context;
        _adLoadedAdMob = false;
        _adLoadedFacebook = false;
        _lastRequestTimeAdMob = -1;
        _lastRequestTimeFacebook = -1;
        _imageMsAdView = createMsAdView(context);
        addView(_imageMsAdView);
    }

    @Override
    public void initIfNotInit() {
        // The flag makes repeated calls do nothing until destroy clears it; any remote value other
        // than "facebook" (case ignored), including the default, puts AdMob first.
        if (!_isInitialised) {
            _isInitialised = true;
            if (RemoteConfig.getString(TAG_MANAGER_AD_MEDIATION_2_BANNER, TAG_MANAGER_AD_MEDIATION_2_VAL_ADMOB).equalsIgnoreCase(TAG_MANAGER_AD_MEDIATION_2_VAL_FACEBOOK)) {
                _bannerType = BANNER_FACEBOOK_ADMOB;
            } else {
                _bannerType = BANNER_ADMOB_FACEBOOK;
            }
            // Ids must be loaded before the views are built, because createAdMobView and
            // createAdViewFacebook read them.
            loadAdUnitIds();
            _adViewAdMob = createAdMobView(getContext());
            _adViewFacebook = createAdViewFacebook(getContext());
            addView(_adViewAdMob);
            addView(_adViewFacebook);
        }
    }

    @Override
    public boolean isBannerAttached() {
        return getParent() != null;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // reload dereferences both ad views, so it runs only after initialisation.
        if (_isInitialised) {
            reload();
        }
    }

    @Override
    public void reload() {
        // Callers must have run initIfNotInit, as both ad views are used without null checks.
        // Listeners are cleared before the views are destroyed so late callbacks from the old
        // views do nothing, and the old Facebook view leaves the shared list so destroy will not
        // destroy it a second time.
        _adViewAdMob.pause();
        // Resetting the request times and loaded flags lets the resume at the end request both
        // fresh views immediately.
        _lastRequestTimeAdMob = -1;
        _lastRequestTimeFacebook = -1;
        _adLoadedAdMob = false;
        _adLoadedFacebook = false;

        _adViewAdMob.setAdListener(null);
        _adViewFacebook.setAdListener(null);

        removeView(_adViewAdMob);
        removeView(_adViewFacebook);
        _adViewAdMob.destroy();
        _adViewListFacebook.remove(_adViewFacebook);
        _adViewFacebook.destroy();

        loadAdUnitIds();
        _adViewAdMob = createAdMobView(getContext());
        addView(_adViewAdMob);
        _adViewFacebook = createAdViewFacebook(getContext());
        addView(_adViewFacebook);

        resume(getContext());
    }

    public void loadAdUnitIds() {
        // The AdMob id is replaced only by a valid result, so an invalid one keeps the previous
        // id, which stays null if none was ever loaded.
        AdLogic.AdResult adResult = AdLogicFactory.getAdResult(_locationFb);
        if (adResult.isValid()) {
            _adUnitIdAdMob = adResult.getAdId();
        }

        _adUnitIdFacebook = getFacebookUnitId(_locationFb);

        AppLogger.log(Log.DEBUG, TAG, "AdMobId = " + _adUnitIdAdMob);
        AppLogger.log(Log.DEBUG, TAG, "FacebookId = " + _adUnitIdFacebook);
    }

    private static String getFacebookUnitId(boolean locationFb) {
        // The empty default leaves no Facebook id when the key is missing.
        String facebookUnitId = RemoteConfig.getString(TAG_MANAGER_ADD_MEDIATION_2_BANNER_FACEBOOK_ID, "");

        boolean available = !TextUtils.isEmpty(facebookUnitId);
        AppLogger.log(Log.DEBUG, TAG, "facebookUnitId available " + available + " - " + facebookUnitId);
        //facebook banner - if admob type is set and is not a banner type -> disable facebook banner
        if (locationFb) {
            final String admobFbType = AdLogicFactory.getAdmobFacebookType();
            if (!TextUtils.isEmpty(admobFbType) && !admobFbType.contains("BANNER")) {
                facebookUnitId = "";
                AppLogger.log(Log.DEBUG, TAG, "admobFBType: " + admobFbType + " => DISABLE facebookUnitId");
            }
        }

        return facebookUnitId;
    }

    @Override
    public void setLocationFb(boolean locationFb) {
        this._locationFb = locationFb;
    }

    private com.google.android.gms.ads.AdView createAdMobView(final Context context) {
        com.google.android.gms.ads.AdView adView = new com.google.android.gms.ads.AdView(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        adView.setLayoutParams(layoutParams);

        // The unit id is fixed when the view is created, so a changed id takes effect only after
        // reload builds a new view.
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(_adUnitIdAdMob);
        adView.setAdListener(new AdMobAdListener(this));

        return adView;
    }

    private AdView createAdViewFacebook(final Context context) {
        // Multipane layouts get the 90 dp tall Facebook banner, others the 50 dp one.
        final com.facebook.ads.AdSize adSize = isMultipane(context) ? com.facebook.ads.AdSize.BANNER_HEIGHT_90 : com.facebook.ads.AdSize
                .BANNER_HEIGHT_50;
        AdView adView = new AdView(context, _adUnitIdFacebook, adSize);

        adView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        adView.setAdListener(new FacebookAdListener(this));
        // Registered in the static list so destroy can reach it.
        _adViewListFacebook.add(adView);
        return adView;
    }

    protected View createMsAdView(final Context context) {
        // Subclasses override this to supply their own fallback; it is inflated without a parent
        // and kept hidden until resumeMsAd shows it.
        LayoutInflater inflater = LayoutInflater.from(context);
        View msAd = inflater.inflate(R.layout.ad_layout_failback_website, null);

        msAd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AdLogicFactory.openAdLink(ViewUtils.getActivity(getContext()), "ad_banner_fb", "ExampleVendorApps");
            }
        });

        msAd.setVisibility(View.GONE);
        return msAd;
    }

    @Override
    public void destroy() {
        AppLogger.log(Log.DEBUG, TAG, "Destroying ad banner views");
        // Clearing the flag turns later resume calls and listener callbacks into no-ops, and lets
        // initIfNotInit rebuild the views.
        _isInitialised = false;
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
        // Because the list is static, this destroys the Facebook views of every instance, not just
        // this one.
        for (AdView adView : _adViewListFacebook) {
            if (adView != null) {
                adView.destroy();
            }
        }
        if (_adViewAdMob != null) {
            _adViewAdMob.destroy();
        }
        _adViewListFacebook.clear();
        _adViewAdMob = null;
        _adViewFacebook = null;
    }

    private boolean hasAdLoadedAdMob() {
        return _adLoadedAdMob;
    }

    @SuppressWarnings({"BooleanMethodIsAlwaysInverted", "WeakerAccess"})
    private boolean hasAdLoadedFacebook() {
        return _adLoadedFacebook;
    }

    private boolean isMultipane(final Context context) {
        return FCUtils.isMultipane(context, false);
    }

    @Override
    @SuppressWarnings({"WeakerAccess", "unused"})
    public void pause() {
        // The null check covers calls after destroy; only the AdMob view is paused.
        if (_adViewAdMob != null) {
            _adViewAdMob.pause();
        }
    }

    @Override
    public void resume(Context c) {
        resume(c, false);
    }

    public void resume(final Context context, boolean fromTimer) {
        // Before initialisation or after destroy there are no ad views to work with, so nothing
        // happens.
        if (!_isInitialised) {
            return;
        }
        AppLogger.log(Log.DEBUG, TAG, "Banner load resumed from timer " + new Boolean(fromTimer).toString());
        // An explicit resume replaces any pending retry; the timer's own call passes fromTimer
        // true so it does not cancel itself.
        if (!fromTimer && _timer != null) {
            _timer.cancel();
            _timer = null;
            AppLogger.log(Log.DEBUG, TAG, "Cancelling banner reload from timer");
        }
        // With both ids empty the frame stays hidden; this early return also keeps resumeAdMob and
        // resumeFacebook from handing off to each other without end.
        if (TextUtils.isEmpty(_adUnitIdAdMob) && TextUtils.isEmpty(_adUnitIdFacebook)) {
            setVisibility(View.GONE);
            return;
        }
        if (shouldShow(context)) {
            setVisibility(View.VISIBLE);
            // With mediation disabled, the fallback view is shown and a retry is scheduled instead
            // of requesting either network.
            if (FCUtils.isMediationEnabled()) {
                if (_bannerType.equals(BANNER_FACEBOOK_ADMOB)) {
                    resumeFacebook();
                } else if (_bannerType.equals(BANNER_ADMOB_FACEBOOK)) {
                    resumeAdMob();
                } else {
                    resumeMsAd();
                }
            } else {
                resumeMsAd();
                startOver();
            }
        } else {
            setVisibility(View.GONE);
            pause();
        }
    }

    private void resumeAdMob() {
        // An empty AdMob id hands off to Facebook; the guard in resume ensures that at least one
        // id is set at this point.
        if (!TextUtils.isEmpty(_adUnitIdAdMob)) {
            _adViewAdMob.resume();
            if (shouldReloadAdMob()) {
                AppLogger.log(Log.DEBUG, TAG, "Requesting AdMob Banner");
                // The timestamp is taken before loadAd, so a throwing call still counts toward the
                // reload interval.
                _lastRequestTimeAdMob = System.currentTimeMillis();
                try {
                    _adViewAdMob.loadAd(new AdRequest.Builder().build());
                } catch (Throwable e) {
                    UiUtils.logError(e);
                }
            }
        } else {
            resumeFacebook();
        }
    }

    private void resumeFacebook() {
        if (!TextUtils.isEmpty(_adUnitIdFacebook)) {
            // The AdMob view is paused while Facebook is the network being requested.
            _adViewAdMob.pause();
            if (shouldReloadFacebook()) {
                AppLogger.log(Log.DEBUG, TAG, "Requesting Facebook Banner");
                _lastRequestTimeFacebook = System.currentTimeMillis();
                try {
                    _adViewFacebook.loadAd();
                } catch (Throwable e) {
                    UiUtils.logError(e);
                }
            }
        } else {
            resumeAdMob();
        }
    }

    private void resumeMsAd() {
        // Clearing the AdMob loaded flag lets a later resumeAdMob request again once the interval
        // has passed.
        _adLoadedAdMob = false;
        _adViewFacebook.setVisibility(View.GONE);
        _adViewAdMob.setVisibility(View.GONE);
        _adViewAdMob.pause();
        _imageMsAdView.setVisibility(View.VISIBLE);
    }

    private boolean shouldReloadAdMob() {
        // True on the first request, or when the last one has not loaded and more than 1500 ms
        // have passed; e.g. requested at 10000 ms and still not loaded, a check at 11000 ms sees a
        // gap of 1000 and gives false, while 12000 ms sees 2000 and gives true. Once loaded it
        // stays false until reload resets the flag.
        return _lastRequestTimeAdMob == -1 || (!hasAdLoadedAdMob() && System.currentTimeMillis() - _lastRequestTimeAdMob > MIN_RELOAD_INTERVAL);
    }

    private boolean shouldReloadFacebook() {
        // Same rule as shouldReloadAdMob, applied to the Facebook request time and loaded flag.
        return _lastRequestTimeFacebook == -1 || (!hasAdLoadedFacebook() && System.currentTimeMillis() - _lastRequestTimeFacebook > MIN_RELOAD_INTERVAL);
    }

    @SuppressWarnings("SimplifiableIfStatement")
    private boolean shouldShow(final Context context) {
        // With ads disabled the banner is hidden whatever its type.
        if (!AdLogicFactory.isAdsEnabled()) {
            return false;
        }
        switch (_bannerType) {
            case BANNER_NONE:
                return false;
            case BANNER_MS:
                return true;
            case BANNER_ADMOB_FACEBOOK:
            case BANNER_FACEBOOK_ADMOB:
                // The two mediation types show the frame when either network has a unit id.
                return !TextUtils.isEmpty(_adUnitIdAdMob) || !TextUtils.isEmpty(_adUnitIdFacebook);
            default:
                return false;
        }
    }

    private void startOver() {
        AppLogger.log(Log.DEBUG, TAG, "Setting timer to reload banner after 30 seconds");
        // Any earlier timer is cancelled so only one retry is pending.
        if (_timer != null) {
            _timer.cancel();
        }
        _timer = new Timer();
        _timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's background thread, so resume is posted to
                // AppContext.handler instead of being called there.
                AppContext.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        resume(_context, true);
                    }
                });
            }
        }, START_OVER_INTERVAL);
    }

    private final class AdMobAdListener extends com.google.android.gms.ads.AdListener {
        /**
         * Holds only a weak reference to the banner; each callback returns early if the banner is
         * gone or has been destroyed.
         */
        private WeakReference<SmartAdBanner> bannerRef;

        public AdMobAdListener(final SmartAdBanner banner) {
            bannerRef = new WeakReference<>(banner);
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            AppLogger.log(Log.DEBUG, TAG, "AdMob Banner loaded successfully!");
            final SmartAdBanner banner = bannerRef.get();
            if (banner == null) {
                return;
            }
            if (!_isInitialised) {
                return;
            }
            // Showing AdMob hides the other two views, and the loaded flag stops shouldReloadAdMob
            // from requesting again.
            if (UiUtils.assertTrue(_adViewAdMob != null && _adViewFacebook != null)) {
                _adViewFacebook.setVisibility(View.GONE);
                _imageMsAdView.setVisibility(View.GONE);
                _adViewAdMob.setVisibility(View.VISIBLE);
                _adLoadedAdMob = true;
            }
        }

        @Override
        public void onAdFailedToLoad(int i) {
            super.onAdFailedToLoad(i);
            final String message = AdLogicFactory.getErrorText(i);
            AppLogger.log(Log.DEBUG, TAG, "AdMob Banner failed with error code " +
                    new Integer(i).toString() + " (" + message + ")");
            final SmartAdBanner banner = bannerRef.get();
            if (banner == null) {
                return;
            }
            if (!_isInitialised) {
                return;
            }
            if (UiUtils.assertTrue(_adViewAdMob != null && _adViewFacebook != null)) {
                // With AdMob preferred, a failure falls to Facebook if it has an id; in the
                // Facebook-first order AdMob is already the second try, so its failure goes
                // straight to the fallback and a 30 second retry.
                if (_bannerType.equals(BANNER_ADMOB_FACEBOOK) && !TextUtils.isEmpty(_adUnitIdFacebook)) {
                    resumeFacebook();
                } else {
                    resumeMsAd();
                    startOver();
                }
            }
        }
    }

    private final class FacebookAdListener implements com.facebook.ads.AdListener {
        private WeakReference<SmartAdBanner> bannerRef;

        public FacebookAdListener(final SmartAdBanner banner) {
            bannerRef = new WeakReference<>(banner);
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            AppLogger.log(Log.DEBUG, TAG, "Facebook Banner failed with message " + adError.getErrorMessage());
            final SmartAdBanner banner = bannerRef.get();
            if (banner == null) {
                return;
            }

            if (!_isInitialised) {
                return;
            }

            if (UiUtils.assertTrue(_adViewAdMob != null && _adViewFacebook != null)) {
                // Mirror of the AdMob failure rule: with Facebook preferred, AdMob is tried next
                // if it has an id, otherwise the fallback is shown and a retry is scheduled.
                if (_bannerType.equals(BANNER_FACEBOOK_ADMOB) && !TextUtils.isEmpty(_adUnitIdAdMob)) {
                    resumeAdMob();
                } else {
                    resumeMsAd();
                    startOver();
                }
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            AppLogger.log(Log.DEBUG, TAG, "Facebook Banner loaded successfully!");
            final SmartAdBanner banner = bannerRef.get();
            if (banner == null) {
                return;
            }
            if (!_isInitialised) {
                return;
            }
            // Showing Facebook hides the other two views and sets its loaded flag so
            // shouldReloadFacebook stops requesting.
            if (UiUtils.assertTrue(_adViewAdMob != null && _adViewFacebook != null)) {
                _adViewFacebook.setVisibility(View.VISIBLE);
                _imageMsAdView.setVisibility(View.GONE);
                _adViewAdMob.setVisibility(View.GONE);
                _adLoadedFacebook = true;
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
        }

        @Override
        public void onLoggingImpression(Ad ad) {
        }
    }
}
