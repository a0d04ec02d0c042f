/*
 * Runs the premium-upgrade screen: static start helpers build a launch intent carrying analytics
 * extras and pick the concrete activity class from the clicked_by value. Prices load in a chain.
 * requestPrices clears old state, requestPriceStepPromo builds a promotion and waits for it to
 * report ready, and requestPriceStep2 creates an InAppPurchaseHandler and asks it for prices.
 * PriceRequestCallback stores the result and, on the UI thread, calls one of the empty resetPrices
 * hooks that subclasses override to draw buttons. Buy click listeners pass the shared request
 * extra to the handler. requestFinished waits for the license change and compares the license
 * level with the one captured in onCreate before moving to PremiumAddonsActivity.
 */
package com.dalnevia.office.GoPremium;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.mb.mon.GoPremiumTracking;
import com.fenlerel.android.AppContext;
import com.fenlerel.connect.common.util.DateUtils;
import com.fenlerel.registration2.FeaturesCheck;
import com.fenlerel.registration2.PremiumManager;
import com.fenlerel.registration2.PriceRequests;
import com.fenlerel.registration2.PriceRequests.Price;
import com.fenlerel.registration2.PriceRequests.RequestExtra;
import com.fenlerel.registration2.Registration;
import com.fenlerel.registration2.types.LicenseLevel;
import com.fenlerel.util.ActivityUtils;
import com.dalnevia.office.EulaIntentFactory;
import com.dalnevia.office.Feature;
import com.dalnevia.office.PdfExportListener;
import com.dalnevia.office.logging.AppLogger;
import com.dalnevia.office.fragment.msgcenter.CustomMessage;
import com.dalnevia.office.fragment.msgcenter.MessageCenterController;
import com.dalnevia.office.googleAnaliticsTracker.StatManager;
import com.dalnevia.office.monetization.AgitationBarEntry;
import com.dalnevia.office.monetization.GoPremiumPromotion;
import com.dalnevia.office.monetization.agitation.bar.CustomMessagePromotion;
import com.dalnevia.office.analytics.Analytics;
import com.dalnevia.office.analytics.AnalyticsEvent;
import com.dalnevia.office.util.InstallUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * The price callback, click listeners and lifecycle methods all read and write the fields below on
 * one instance. Subclasses supply the views through the protected no-op hooks.
 */
public class GoPremium extends BaseGoPremiumActivity implements Registration.RegistrationListener {

    /**
     * Intent extra key for the feature's analytic name; requestFinished reads it back to tag the
     * purchase-success event.
     */
    public static final String FLURRY_ANALYTICS_FEATURE_NAME = "flurry_analytics_feature_name";
    /**
     * Intent extra key for a message-center message id; when it resolves to a message, the
     * promotion is built from that message.
     */
    private static final String CUSTOM_MESSAGE_ID = "custom_message_id";
    private static final String GO_PREMIUM_UI_VERSION_APRIL_2016_TAG_MANAGER = "go_premium_ui_april_2016";
    private static final String GO_PREMIUM_UI_VERSION_WEB_TAG_MANAGER = "go_premium_ui_web";
    /**
     * Set on every onResume and subtracted in onPause to get how long the screen stayed open; it
     * stays 0 before the first resume.
     */
    private long _screenShownStartTime = 0;
    /**
     * Makes the screen-closed event go out at most once per instance, although onPause can run
     * many times.
     */
    private boolean _screenClosedReported = false;
    /**
     * Stops a repeated requestFinished(0) from sending the purchase-success event twice.
     */
    private boolean _requestFinishedAnalyticsAlreadyCalled = false;
    protected GoPremiumPromotion _promo;
    /**
     * Taken in onCreate before any purchase, as the baseline that requestFinished compares the new
     * license against.
     */
    private LicenseLevel _initialLicenseLevel;
    private boolean _initialIsTrial;
    /**
     * Null until the promotion reports its conditions ready or a year purchase sets it; analytics,
     * price requests and buy calls depend on it.
     */
    private RequestExtra _requestExtra;
    /**
     * The three prices stay null until a price result arrives; null means that plan is not
     * offered.
     */
    protected Price _pricePerMonth = null;
    protected Price _pricePerYear = null;
    protected Price _priceOneTime = null;
    /**
     * Only the price callback sets these flags, and it only sets them to true; requestPrices
     * resets them to false.
     */
    private boolean _showMonthPrice = false;
    private boolean _showYearPrice = false;
    private boolean _showOneTimePrice = false;
    /**
     * True only when at least one price came back; once true, requestPrices does nothing.
     */
    protected boolean _priceLoaded = false;
    private boolean _samsungPricesRequested = false;
    /**
     * Created in requestPriceStep2 and cleared in onDestroy; every use checks it for null because
     * buttons and results can arrive before prices are requested.
     */
    private PurchaseHandler _purchaseHandler = null;
    /**
     * Guards against a second request while one is in flight; set only when a request was actually
     * sent.
     */
    private boolean _isRequestingPrices = false;

    public static void start(Activity currentActivity){
        start(currentActivity, null);
    }

    /**
     * The (String) casts choose the pageName/clicked_by overload over the Feature overload, so
     * both values go on as null.
     */
    public static void start(Activity currentActivity, Intent previousIntent){
        start(currentActivity, previousIntent, (String) null, (String) null);
    }

    /**
     * The feature's analytic name and its remove-task flag are used only when clicked_by equals
     * "Feature". For example, clicked_by "Menu" gives a null analytic name and false even with a
     * feature.
     */
    public static void start(Activity currentActivity, Intent previousIntent, Feature feature, String clicked_by) {
        String pageName = FeaturesCheck.getGoPremiumPageName(currentActivity, feature);
        String featureAnalyticName = null;
        if ("Feature".equals(clicked_by)) {
            featureAnalyticName = feature != null ? feature.getFeatureAnalyticName() : null;
        }
        boolean removeTaskOnFinish = "Feature".equals(clicked_by) && feature != null && feature.removeTaskOnGoPremiumFinish();
        start(currentActivity, previousIntent, pageName, featureAnalyticName, clicked_by, removeTaskOnFinish);
    }

    public static void start(Activity currentActivity, Intent previousIntent, String pageName, String clicked_by){
        start(currentActivity, previousIntent, pageName, null, clicked_by, false);
    }

    /**
     * Passes a null previous-activity intent.
     */
    public static void start(Activity currentActivity, Intent previousIntent, String pageName, String featureAnalyticName, String clicked_by, boolean removeTaskOnFinish) {
        start(currentActivity, previousIntent, pageName, featureAnalyticName, clicked_by, removeTaskOnFinish, null);
    }

    /**
     * Only the exact value "Upgrade agitation bar trial" selects GoPremiumActivity; any other
     * value, null included, selects GoPremiumWebActivity. Calling equals on the literal keeps null
     * from throwing.
     */
    public static ComponentName getGoPremiumComponent(String clicked_by) {
        if ("Upgrade agitation bar trial".equals(clicked_by))
            return new ComponentName(AppContext.get(), GoPremiumActivity.class);
        return new ComponentName(AppContext.get(), GoPremiumWebActivity.class);
    }

    /**
     * Any Throwable while building or starting the intent is logged and swallowed, so callers
     * never see a failure and no screen opens in that case.
     */
    public static void start(Activity currentActivity, Intent previousIntent, String pageName, String featureAnalyticName, String clicked_by, boolean removeTaskOnFinish, Intent prevActivityIntent) {
        ComponentName cn = getGoPremiumComponent(clicked_by);

        try {
            // This stat goes out before the intent is built, so it is recorded even if the launch
            // fails.
            StatManager.send(null, null, "PurchasePremium-GOOGLE_IAP");
            Intent it = EulaIntentFactory.create(previousIntent);
            it.setComponent(cn);
            it.putExtra("STAT_INFO_EXTRA", StatManager.getStatInfo());
            it.putExtra(BaseGoPremiumActivity.GO_PREMIUM_PAGE_NAME, pageName);
            it.putExtra(FLURRY_ANALYTICS_FEATURE_NAME, featureAnalyticName);
            it.putExtra("clicked_by", clicked_by);
            it.putExtra(BaseGoPremiumActivity.REMOVE_TASK_ON_FINISH, removeTaskOnFinish);
            it.putExtra("prevActivityIntent", prevActivityIntent);
            currentActivity.startActivity(it);
        } catch (Throwable e) {
            android.util.Log.w("GoPremium", e);
        }
    }

    /**
     * Returns at once when prices are loaded or already being requested.
     */
    private void requestPrices() {
        if (_priceLoaded)
            return;
        if (_isRequestingPrices)
            return;

        // Cleared first because the callback only ever raises the show flags, so values left from
        // an earlier partial result would otherwise stay set.
        _pricePerMonth = null;
        _pricePerYear = null;
        _priceOneTime = null;
        _showMonthPrice = false;
        _showYearPrice = false;
        _showOneTimePrice = false;

        showLoading();
        requestPriceStepPromo();
    }

    /**
     * The message-center message named in the intent takes priority; if the id is empty or
     * unknown, the default promotion is created.
     */
    private void requestPriceStepPromo() {
        CustomMessage cm = null;
        String customMessageId = getIntent().getStringExtra(CUSTOM_MESSAGE_ID);
        if (!TextUtils.isEmpty(customMessageId)) {
            cm = MessageCenterController.getInstance().getCustomMessageByID(customMessageId);
        }
        if (cm != null) {
            _promo = new CustomMessagePromotion(cm);
        } else {
            _promo = GoPremiumPromotion.createInstance(null, true);
        }
        // Ignored once the activity is finishing or destroyed, or after onDestroy has set _promo
        // to null.
        _promo.setOnConditionsReadyListener(new AgitationBarEntry.ConditionsReadyListener() {
            @Override
            public final void onConditionsReady(AgitationBarEntry entry) {
                if (_promo != null && !isFinishing() && !isDestroyed()){
                    if (_promo.areConditionsReady()) {
                        if (_promo.isRunningNow()) {
                            // A usage promotion shows its text only when it asks for it in this
                            // screen; any other running promotion always shows its message.
                            if (!_promo.isUsage() || _promo.shouldDisplayUsageNotificationTextInGoPremium()) // usage message
                                showPromoViews(_promo.getMessage());
                            StatManager.send(null, null,  "PurchasePremium-" + _promo.getName() + "-GOOGLE_IAP");
                        }
                    }

                    // The request extra is built whether or not the promotion is running. A
                    // subclass may return null, which skips the price request.
                    _requestExtra = createSubscriptionPriceRequestExtra();
                    if (_requestExtra != null) {
                        _requestExtra.promoName = _promo.getName();
                        // Depends on onCreate having set _initialLicenseLevel, so this must not
                        // run before onCreate.
                        _requestExtra.licenseLevelName = _initialLicenseLevel.name();
                        _requestExtra.isTrial = PremiumManager.get().isTrial();
                    }
                    requestPriceStep2();
                }
            }
        });
        _promo.init();
    }

    protected RequestExtra createSubscriptionPriceRequestExtra() {
        return new RequestExtra();
    }

    /**
     * Each call replaces the previous handler. onPromotionLoaded runs even when no price request
     * was sent.
     */
    private void requestPriceStep2() {
        _purchaseHandler = new InAppPurchaseHandler(this);
        if (_purchaseHandler != null && _requestExtra != null) {
            _purchaseHandler.requestPrices(_requestExtra);
            _isRequestingPrices = true;
        }
        onPromotionLoaded();
    }

    /**
     * The three price getters return null until the price callback fills them.
     */
    @Override
    public Price getPriceOneTime() {
        return _priceOneTime;
    }

    @Override
    public Price getPriceMonthly() {
        return _pricePerMonth;
    }

    @Override
    public Price getPriceYearly() {
        return _pricePerYear;
    }

    /**
     * If the class does not match the component that getGoPremiumComponent picks for this intent's
     * clicked_by, it relaunches through start and finishes this instance.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (kitKatTaskHackOnCreate())
            return;
        if (!getGoPremiumComponent(getIntent().getStringExtra("clicked_by")).getClassName().equals(getClass().getName())) {
            start(this, getIntent());
            finish();
        }
        super.onCreate(savedInstanceState);
        onGoPremiumOnCreate();
        // Baseline license and trial state, read before any purchase can change them.
        _initialLicenseLevel = PremiumManager.get().licenseState.licenseLevel;
        _initialIsTrial = PremiumManager.get().isTrial();
    }

    /**
     * Hook for subclasses, called after super.onCreate.
     */
    protected void onGoPremiumOnCreate() {
    }

    /**
     * Opens the store listing with an ACTION_VIEW intent and finishes even when no activity can
     * handle it.
     */
    protected void launchMarket() {
        Uri marketUri = Uri.parse("market://details?id=com.example.editor&referrer=utm_source%%3DeditorApp%%26utm_campaign%%3Dgopremium");
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        ActivityUtils.startSafely(this, marketIntent);
        finish();
    }

    /**
     * The shown-time starts again on each resume, so the closed duration counts only the last
     * visible stretch.
     */
    @Override
    protected void onResume() {
        super.onResume();
        _screenShownStartTime = System.currentTimeMillis();

        android.content.Intent intent = getIntent();
        if (intent != null) {
            Bundle args = intent.getExtras();
            if (args != null) {
                // Puts back the stat context passed by start; a failure is printed and does not
                // stop the screen.
                Serializable stats = args.getSerializable("STAT_INFO_EXTRA");
                if (stats != null) {
                    try {
                        StatManager.restore(stats);
                    } catch (Throwable e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
            }
        }

        // Once the license is checked and a premium upgrade is no longer possible, the addons
        // screen replaces this one. While the license is still unchecked, the screen stays.
        if (PremiumManager.getState().isLicenseChecked() && !PremiumManager.get().getFeatures().canUpgradeToPremium()) {
            PremiumAddonsActivity.start(this);
            finish();
            return;
        }
    }

    /**
     * Public way in to the price chain; any error is logged instead of thrown.
     */
    public void reloadPrices() {
        try {
            requestPrices();
        } catch (Throwable e) {
            android.util.Log.w("GoPremium", e);
        }
    }

    /**
     * _promo is cleared first so a promotion callback that is still pending sees null and does
     * nothing.
     */
    @Override
    protected void onDestroy() {
        _promo = null;
        if (kitKatTaskHackOnDestroy())
            return;
        try {
            if (_purchaseHandler != null) {
                _purchaseHandler = null;
            }
        } catch (Throwable e) {
            android.util.Log.w("GoPremium", e);
        }

        super.onDestroy();
    }

    /**
     * Forwards results to the handler so a purchase flow started from it can complete.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (_purchaseHandler != null)
                _purchaseHandler.onActivityResult(requestCode, resultCode, data);
        } catch (Throwable e) {
            android.util.Log.w("GoPremium", e);
        }
    }

    // status 0: purchase succeeded, status 7: premium already owned
    @Override
    public void requestFinished(final int status) {
        // Any status other than 0 or 7 returns here.
        if (status != 0) {
            if (status != 7)
                return;
        }
        try {
            // The success event is built only when a request extra exists. It carries the feature,
            // the clicked_by value and the times since first use and first install.
            if (status == 0) {
                StatManager.send(null,null, "premium_purchased");
                if (_requestExtra != null){
                    AnalyticsEvent e = Analytics.create(PremiumManager.get().getFeatures().getEventBuyPremiumSuccess(_requestExtra.source));
                    String featureName = getIntent().getStringExtra(FLURRY_ANALYTICS_FEATURE_NAME);
                    if (featureName != null)
                        e.addParam("Feature", featureName);
                    String clickedBy = getIntent().getStringExtra("clicked_by");
                    if (clickedBy != null)
                        e.addParam("clicked_by", clickedBy);
                    // The time since first use is added only when a first-use time has been
                    // recorded, meaning it is greater than 0.
                    if (PdfExportListener.EulaSettings.getFirstUseTime() > 0)
                        e.addParam("time_since_first_use", DateUtils.getTimeSinceString(new Date().getTime(), PdfExportListener.EulaSettings.getFirstUseTime()));
                    e.addParam("time_since_first_install", DateUtils.getTimeSinceString(new Date().getTime(), InstallUtils.getFirstInstallTime()));
                    if (!_requestFinishedAnalyticsAlreadyCalled) {
                        e.send();
                        _requestFinishedAnalyticsAlreadyCalled = true;
                    }
                }
            } else if (status == 7) {
                StatManager.send(null, null, "premium_already_owned");
            } else {
                StatManager.send(null,null, "unknown");
            }

            // Nothing further happens until the license has been checked or while the activity is
            // finishing.
            if (!PremiumManager.getState().isLicenseChecked()) {
                return;
            }
            if (isFinishing())
                return;
            AppLogger.log(Log.DEBUG, "GoPremium", "license checked. Waiting for finishing license change");
            // Runs the comparison only after the license change finishes, so it reads the updated
            // level.
            PremiumManager.get().runOnLicenseChange(new Runnable() {
                @Override
                public void run() {
                    try {
                        PremiumManager premium = PremiumManager.get();
                        LicenseLevel newLicenseLevel = PremiumManager.get().licenseState.licenseLevel;
                        boolean isTrial = premium.isTrial();
                        // The lowest level counted as a completed plan: premium when a premium
                        // upgrade is still possible, else pro when a pro upgrade is possible, else
                        // free.
                        LicenseLevel planMinLicenseLevel = LicenseLevel.free;
                        if (premium.getFeatures().canUpgradeToPremium())
                            planMinLicenseLevel = LicenseLevel.premium;
                        else if (premium.getFeatures().canUpgradeToPro())
                            planMinLicenseLevel = LicenseLevel.pro;
                        AppLogger.log(Log.DEBUG, "GoPremium", "oldLicenseLevel: " + _initialLicenseLevel + " new:" + newLicenseLevel);

                        // Nothing happens while the new license is a trial. It counts as upgraded
                        // when the level rose, when it equals a level at or above the plan
                        // minimum, or when the start was a trial. compareTo orders the enum levels
                        // by declaration order. For example, free to premium gives compareTo < 0.
                        if(!isTrial) {
                            if (_initialLicenseLevel.compareTo(newLicenseLevel) < 0 ||
                                (_initialLicenseLevel == newLicenseLevel && newLicenseLevel.compareTo(planMinLicenseLevel) >= 0) ||
                                _initialIsTrial != isTrial ) {
                                if (_purchaseHandler != null)
                                    _purchaseHandler.onLicenseUpgraded();

                                // Only the already-owned case shows the final billing toast.
                                if (status == 7) {
                                    Toast.makeText(GoPremium.this, PremiumManager.get().getFeatures().getFinalBillingToastMessageId(), Toast.LENGTH_LONG).show();
                                }

                                PremiumAddonsActivity.start(GoPremium.this);
                                finish();
                            }
                        }
                    } catch (Throwable e) {
                        android.util.Log.w("GoPremium", e);
                    }
                }
            });
        } catch (Throwable e) {
            android.util.Log.w("GoPremium", e);
        }
    }

    /**
     * Calls exactly one layout hook that matches the offered plans. For example, month and year
     * without one-time calls resetPricesMonthAndYear. When nothing loaded or no flag is set, it
     * falls back to resetPricesOneTime.
     */
    private void resetPricesAndShowButtonsPrv() {
        try {
            if (!_priceLoaded) {
                resetPricesOneTime();
            } else if (_showOneTimePrice && _showMonthPrice && _showYearPrice) {
                resetPricesAll();
            } else if (_showOneTimePrice && _showMonthPrice) {
                resetPricesOneTimeAndMonth();
            } else if (_showOneTimePrice && _showYearPrice) {
                resetPricesOneTimeAndYear();
            } else if (_showOneTimePrice) {
                resetPricesOneTime();
            } else if (_showMonthPrice && _showYearPrice) {
                resetPricesMonthAndYear();
            } else if (_showMonthPrice) {
                resetPricesMonthOnly();
            } else if (_showYearPrice) {
                resetPricesYearOnly();
            } else {
                resetPricesOneTime();
            }
        } catch (Throwable e) {
            android.util.Log.w("GoPremium", e);
        }
    }

    /**
     * Price callbacks can arrive off the UI thread, so the layout hook is posted to the UI thread.
     */
    protected void resetPricesAndShowButtonsOnUI() {
        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        resetPricesAndShowButtonsPrv();
                    } catch (Throwable e) {
                        android.util.Log.w("GoPremium", e);
                    }
                }
            });
        } catch (Throwable e) {
            android.util.Log.w("GoPremium", e);
        }
    }

    /**
     * Hook run after the price request step, whether or not a request was sent.
     */
    protected void onPromotionLoaded() {
    }

    /**
     * Returns a new callback on each call; every instance writes to this activity's fields.
     */
    @Override
    public PriceRequests.PriceListener getPriceListener() {
        return new PriceRequestCallback();
    }

    /**
     * A click event is sent only when the intent names an analytics source.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Analytics.init();
        String clickedBy = getIntent().getStringExtra(BaseGoPremiumActivity.ANALYTICS_EVENT_SOURCE);
        if (clickedBy != null) {
            Analytics.create(PremiumManager.get().getFeatures().getEventClickGoPremium())
                    .addParam("clicked_by", clickedBy).send();
        }
    }

    /**
     * Picks the event name from the request source. For example, GO_PERSONAL gives
     * "go_personal_screen_closed". It adds the time since the last resume and sends once; without
     * a request extra, nothing is reported.
     */
    @Override
    protected void onPause() {
        if (!_screenClosedReported && _requestExtra != null) {
            GoPremiumTracking.Source source = _requestExtra.source;
            String closedAfter = GoPremiumTracking.getDurationString(System.currentTimeMillis() - _screenShownStartTime);
            AnalyticsEvent event;
            if (source == GoPremiumTracking.Source.GO_PREMIUM_WITH_TRIAL) {
                event = Analytics.create("go_premium_with_trial_screen_closed");
            } else if (source == GoPremiumTracking.Source.GO_PERSONAL) {
                event = Analytics.create("go_personal_screen_closed");
            } else {
                event = Analytics.create("go_premium_screen_closed");
            }
            event.addParam("closed_after", closedAfter);
            event.send();
            AppLogger.log(Log.INFO, "GoPremiumTracking", event.eventName + ", closed_after " + closedAfter);
            _screenClosedReported = true;
        }
        super.onPause();
    }

    /**
     * Empty UI hooks for subclasses: loading state, promotion text and one layout per price
     * combination.
     */
    protected void showLoading() {
    }

    protected void showPromoViews(String msg) {
    }

    protected void resetPricesOneTime() {
    }

    protected void resetPricesMonthOnly() {
    }

    /**
     * Replaces the shared request extra with the argument, which must not be null. It sets the
     * yearly price to amount 0.0 with id product id plus ".yearly", so product "x" gives
     * "x.yearly", then starts the purchase if a handler exists.
     */
    public void startBuyYearIAP(RequestExtra requestExtra) {
        Analytics.create(PremiumManager.get().getFeatures().getEventBuyPremium(requestExtra.source))
                .addParam("subscription_period", "Year").send();
        _requestExtra = requestExtra;
        _pricePerYear = Price.create(0.0, "", requestExtra.product.id + ".yearly");
        if (_purchaseHandler != null)
            _purchaseHandler.startBuyYear(requestExtra);
    }

    protected void resetPricesYearOnly() {
    }

    protected void resetPricesAll() {
    }

    protected void resetPricesOneTimeAndMonth() {
    }

    protected void resetPricesMonthAndYear() {
    }

    protected void resetPricesOneTimeAndYear() {
    }

    /**
     * Receives the price request result and updates the outer activity's price state.
     */
    protected final class PriceRequestCallback implements PriceRequests.PriceListener {

        /**
         * -1 means no start time was given, and then no success timing is reported.
         */
        private long startTime = -1;

        @Override
        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        @Override
        public void onPricesFailed() {
            if (_requestExtra != null) {
                GoPremiumTracking.reportPriceRequest(false, _requestExtra.source, 0L);
            }
            _isRequestingPrices = false;
            _samsungPricesRequested = true;
            if (_purchaseHandler != null)
                _purchaseHandler.onPriceRequestFinished();
            try {
                GoPremium.this.resetPricesAndShowButtonsOnUI();
            } catch (Throwable e) {
                android.util.Log.w("GoPremium", e);
            }
        }

        @Override
        public void onPricesLoaded(PriceRequests.PriceResult result) {
            if (startTime >= 0 && GoPremium.this._requestExtra != null) {
                GoPremiumTracking.reportPriceRequest(true, _requestExtra.source, startTime);
            }
            _isRequestingPrices = false;
            _samsungPricesRequested = true;
            if (_purchaseHandler != null)
                _purchaseHandler.onPriceRequestFinished();
            try {
                _pricePerMonth = result.monthly;
                _pricePerYear = result.yearly;
                _priceOneTime = result.oneTime;
                if (_pricePerMonth != null)
                    _showMonthPrice = true;
                if (_pricePerYear != null)
                    _showYearPrice = true;
                if (_priceOneTime != null)
                    _showOneTimePrice = true;
                // For example, monthly and yearly present with one-time null sets two flags, makes
                // _priceLoaded true and leads to resetPricesMonthAndYear.
                _priceLoaded = _showMonthPrice || _showYearPrice || _showOneTimePrice;

                GoPremium.this.resetPricesAndShowButtonsOnUI();
            } catch (Throwable e) {
                android.util.Log.w("GoPremium", e);
            }
        }
    }

    /**
     * Sends the analytics event only when a request extra exists, but hands the possibly null
     * extra to the handler anyway. The month and year listeners follow the same steps.
     */
    protected final class BuyOneTimeClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            try {
                StatManager.send(null, null, "start_buy_one_time");
                if (_requestExtra != null) {
                    Analytics.create(PremiumManager.get().getFeatures().getEventBuyPremium(_requestExtra.source))
                            .addParam("subscription_period", "One-off").send();
                }
                if (_purchaseHandler != null)
                    _purchaseHandler.startBuyOneTime(_requestExtra);
            } catch (Throwable e) {
                android.util.Log.w("GoPremium", e);
            }
        }
    }

    /**
     * Same steps as the one-time listener, with the period "Month".
     */
    protected final class BuyMonthClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            try {
                StatManager.send(null, null, "start_buy_month");
                if (_requestExtra != null) {
                    Analytics.create(PremiumManager.get().getFeatures().getEventBuyPremium(_requestExtra.source))
                            .addParam("subscription_period", "Month").send();
                }
                if (_purchaseHandler != null)
                    _purchaseHandler.startBuyMonth(_requestExtra);
            } catch (Throwable e) {
                android.util.Log.w("GoPremium", e);
            }
        }
    }

    /**
     * Same steps with the period "Year". Unlike startBuyYearIAP, it keeps the current request
     * extra and leaves the yearly price unchanged.
     */
    protected final class BuyYearClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            try {
                StatManager.send(null, null, "start_buy_year");
                if (_requestExtra != null) {
                    Analytics.create(PremiumManager.get().getFeatures().getEventBuyPremium(_requestExtra.source))
                            .addParam("subscription_period", "Year").send();
                }
                if (_purchaseHandler != null)
                    _purchaseHandler.startBuyYear(_requestExtra);
            } catch (Throwable e) {
                android.util.Log.w("GoPremium", e);
            }
        }
    }
}
