/*
 * Base for a premium-upgrade promotion that serves both as an agitation bar entry and as a source
 * of a system notification. init waits for remote config, loads every setting through
 * initWithTagManager, marks conditions ready and tells the registered listener. start runs a
 * background task that, when ForegroundChecker.check passes, re-runs init and registers an
 * internal one-shot listener; once conditions are ready, that listener may build the notification
 * through an image load and then posts one of two caller runnables. Clicking or dismissing the bar
 * stores the close time and promotion name in the preference store, and those values later
 * suppress the bar and decide whether its controls show. createInstance chooses a concrete
 * subclass by reflection.
 */
package com.dalnevia.office.monetization;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.mb.mon.CustomGoPremiumPromotion;
import com.mb.mon.NotificationUtils;
import com.mb.mon.PushNotificationData;
import com.fenlerel.android.AppContext;
import com.fenlerel.connect.client.utils.ImageLoader;
import com.fenlerel.debug.DebugFlags;
import com.fenlerel.analytics.tracking.AnalyticsTracker;
import com.fenlerel.registration2.PriceRequests;
import com.fenlerel.registration2.PremiumManager;
import com.fenlerel.config.RemoteConfig;
import com.fenlerel.tasks.BackgroundTask;
import com.dalnevia.android.ui.modaltaskservice.FBNotificationActivity;
import com.dalnevia.libfilemng.search.SearchScheduler;
import com.dalnevia.office.ForegroundChecker;
import com.dalnevia.office.GoPremium.BaseGoPremiumActivity;
import com.dalnevia.office.analytics.Analytics;
import com.dalnevia.office.analytics.AnalyticsEvent;
import com.dalnevia.office.googleAnaliticsTracker.StatArg;
import com.dalnevia.office.googleAnaliticsTracker.StatManager;
import com.dalnevia.office.monetization.agitation.bar.AgitationBar;
import com.dalnevia.office.util.DialogUtils;

import java.lang.reflect.Constructor;
import java.util.List;

public abstract class GoPremiumPromotion extends PushNotificationManager implements NotificationUtils.NotificationCallback, AgitationBar {

    // GA
    private static final String ANALYTICS_LABEL_PREFIX = "GoPremiumPromotion_";

    /**
     * Action label for bar tracking events. It is rebuilt from the promotion name at the end of
     * initWithTagManager, so until then, or when the promotion is disabled, it holds only the
     * prefix.
     */
    protected String ANALYTICS_PROMO_50_OFF = "Agitation_Bar_promo_";

    /**
     * Unique Id to display the Notification
     */
    private static final int NOTIFY_ID = -400;

    // Tag manager
    static final String TAG_MANAGER_FEATURE_ENABLED = "go_premium_promotion_enabled";
    static final String TAG_MANAGER_SHOW_BANDEROL = "go_premium_promotion_show_banderol";
    static final String TAG_MANAGER_FEATURE_TITLE = "go_premium_promotion_title";
    static final String TAG_MANAGER_FEATURE_MESSAGE = "go_premium_promotion_message";
    static final String TAG_MANAGER_FEATURE_NOTIFICATION_PICTURE = "go_premium_promotion_notification_picture";
    private static final String TAG_MANAGER_FEATURE_NAME = "go_premium_promotion_name";
    private static final String TAG_MANAGER_FEATURE_DISCOUNT_MONTHLY = "go_premium_promotion_discount_monthly";
    private static final String TAG_MANAGER_FEATURE_DISCOUNT_MONTHLY_FLOAT = "go_premium_promotion_discount_monthly_float";
    private static final String TAG_MANAGER_FEATURE_DISCOUNT_YEARLY = "go_premium_promotion_discount_yearly";
    private static final String TAG_MANAGER_FEATURE_DISCOUNT_YEARLY_FLOAT = "go_premium_promotion_discount_yearly_float";
    private static final String TAG_MANAGER_FEATURE_DISCOUNT_ONEOFF = "go_premium_promotion_discount_oneoff";
    private static final String TAG_MANAGER_FEATURE_DISCOUNT_ONEOFF_FLOAT = "go_premium_promotion_discount_oneoff_float";
    private static final String TAG_MANAGER_FEATURE_PAGE = "go_premium_promotion_page";
    private static final String TAG_MANAGER_FEATURE_MODULE_IN_GO_PREMOUM = "go_premium_promotion_module_in_gopremium";

    private static final String TAG_MANAGER_FEATURE_TRACK_BANDEROL = "go_premium_promotion_track_banderol";
    static final String TAG_MANAGER_FEATURE_DISABLE_NOTIFICATION = "go_premium_promotion_disable_notification";
    protected static final String TAG_MANAGER_FEATURE_DISABLE_FOREGROUND_NOTIFICATION = "go_premium_promotion_disable_foreground_notification";
    private static final String TAG_MANAGER_DISPLAY_USAGE_NOTIFICATION_TEXT_IN_GO_PREMIUM = "go_premium_promotion_msg_in_go_premium";
    private static final String TAG_MANAGER_FEATURE_CLOSE_BUTTON_WEAR_OUT = "go_premium_promotion_close_button_wear_out";

    /**
     * Preference keys written by onClose and read back by isValidForAgitationBar and onShow.
     */
    private static final String CLOSE_GO_PREMIUM_PROMOTION_TIME = "lastCloseGoPremiumPromotionTime";
    private static final String CLOSE_GO_PREMIUM_PROMOTION_NAME = "lastCloseGoPremiumPromotionName";

    public static final String TAG_MANAGER_FIRST_TIME_VISIBLE_PROMO_CARD_CLOSE_BUTTON = "firstTimeVisiblePromoCardCloseButton";

    public static final String TAG_MANAGER_FIRST_TIME_VISIBLE_PREMIUM_CARD_CLOSE_BUTTON = "firstTimeVisiblePremiumCardCloseButton";

    private static final String ACTION_UPGRADE = "go_premium";

    protected String _title;
    protected String _message;
    protected String _discountMonthly;
    protected String _discountYearly;
    protected String _discountOneTime;
    /**
     * Default to 1f when the key is absent; getDiscountFloat returns one of them only when the
     * matching text discount is non-empty.
     */
    protected float _discountMonthlyFloat;
    protected float _discountYearlyFloat;
    protected float _discountOneTimeFloat;
    protected boolean _enabled;
    protected boolean _showNotification;

    protected String _page;
    protected String _notificationPictureURL;
    protected boolean _trackNotification;
    private boolean _showAgitationBar = true;
    private AgitationBarEntry.ConditionsReadyListener _listener;

    protected Activity activity;
    private NotificationManager _notificationManager;
    /**
     * Guarded by this object's monitor in markConditionsReady, setOnConditionsReadyListener and
     * areConditionsReady.
     */
    protected boolean _conditionsReady = false;

    protected String _name;
    private String _moduleInGoPremium;
    private boolean _trackBanderol;
    /**
     * Number of days; a negative value, the default -1, makes onShow skip its close-control logic.
     */
    private float _hideCloseButtonWearOut;

    private boolean _displayUsageNotificationInGoPremium;
    private final PreferenceStore _preferencesManager;

    /**
     * Set by start; the internal listener posts this one when no notification was shown, and the
     * next field when one was.
     */
    protected Runnable _ifNoNotificationShown;

    protected Runnable _ifNotificationShown;

    /**
     * Runs inside init's callback after conditions are marked ready and the listener has been
     * notified.
     */
    private Runnable _postInitRunnable = null;

    private NotificationConditionsListener _conditionsReadyNotificationListener = new NotificationConditionsListener();

    /**
     * The store may be null; the close-tracking helpers then return 0 or null, and onClose records
     * nothing.
     */
    public GoPremiumPromotion(final PreferenceStore preferenceStore) {
	_preferencesManager = preferenceStore;
	scheduleNotificationShow();
    }

    protected abstract ComponentName getGoPremiumComponent();

    private void scheduleNotificationShow() {
    	SearchScheduler.schedule();
    }

    /**
     * Fills the settings from config. When the feature is off it returns at once, leaving the
     * other fields as they were (null on a first call) and the analytics label unchanged, so
     * isRunningNow stays false through _enabled.
     */
    public void initWithTagManager() {
	_enabled = getGtmBoolean(TAG_MANAGER_FEATURE_ENABLED, false);

	if (!_enabled) {
	    return;
	}

	_title = getGtmString(TAG_MANAGER_FEATURE_TITLE, null);
	_message = getGtmString(TAG_MANAGER_FEATURE_MESSAGE, null);

	_discountMonthly = getGtmString(TAG_MANAGER_FEATURE_DISCOUNT_MONTHLY, null);
	_discountMonthlyFloat = getGtmFloat(TAG_MANAGER_FEATURE_DISCOUNT_MONTHLY_FLOAT, 1f);
	_discountYearly = getGtmString(TAG_MANAGER_FEATURE_DISCOUNT_YEARLY, null);
	_discountYearlyFloat = getGtmFloat(TAG_MANAGER_FEATURE_DISCOUNT_YEARLY_FLOAT, 1f);
	_discountOneTime = getGtmString(TAG_MANAGER_FEATURE_DISCOUNT_ONEOFF, null);
	_discountOneTimeFloat = getGtmFloat(TAG_MANAGER_FEATURE_DISCOUNT_ONEOFF_FLOAT, 1f);

	_name = getGtmString(TAG_MANAGER_FEATURE_NAME, "");
	_page = getGtmString(TAG_MANAGER_FEATURE_PAGE, "");
	_moduleInGoPremium = getGtmString(TAG_MANAGER_FEATURE_MODULE_IN_GO_PREMOUM, "");

	_trackNotification = getGtmBoolean("notification_events_track", false);
	// Notifications are on unless the disable key is explicitly true.
	_showNotification = !getGtmBoolean(TAG_MANAGER_FEATURE_DISABLE_NOTIFICATION, false);

	_showAgitationBar = getGtmBoolean(TAG_MANAGER_SHOW_BANDEROL, true);

	// Foreground state is sampled only at this moment; if the app leaves the foreground later, the
	// flag stays false until the next init.
	if (getGtmBoolean(TAG_MANAGER_FEATURE_DISABLE_FOREGROUND_NOTIFICATION, false)
		&& AppContext.get().inForeground) {
	    _showNotification = false;
	}

	_trackBanderol = getGtmBoolean(TAG_MANAGER_FEATURE_TRACK_BANDEROL, false);

	_displayUsageNotificationInGoPremium = getGtmBoolean(TAG_MANAGER_DISPLAY_USAGE_NOTIFICATION_TEXT_IN_GO_PREMIUM,
		false);

	_notificationPictureURL = getGtmString(TAG_MANAGER_FEATURE_NOTIFICATION_PICTURE, null);

	// -1 when absent, which turns off the close-control check in onShow.
	_hideCloseButtonWearOut = getGtmFloat(TAG_MANAGER_FEATURE_CLOSE_BUTTON_WEAR_OUT, -1f);

	if (DebugFlags.GO_PREMIUM_PROMOTION_LOGS.on) {
	    StringBuilder sb = new StringBuilder("_enabled: ");
	    sb.append(_enabled);
	    sb = new StringBuilder("_title: ");
	    sb.append(_title);
	    sb = new StringBuilder("_message: ");
	    sb.append(_message);
	    sb = new StringBuilder("_name: ");
	    sb.append(_name);
	    sb = new StringBuilder("_page: ");
	    sb.append(_page);
	    sb = new StringBuilder("_moduleInGoPremium: ");
	    sb.append(_moduleInGoPremium);

	    sb = new StringBuilder("_showNotification: ");
	    sb.append(_showNotification);
	    sb = new StringBuilder("_notificationPictureURL: ");
	    sb.append(_notificationPictureURL);
	    sb = new StringBuilder("disable_foreground_notification: ");
	    sb.append(getGtmBoolean(TAG_MANAGER_FEATURE_DISABLE_FOREGROUND_NOTIFICATION, false));
	    sb.append(" isForeground: ");
	    sb.append(AppContext.get().inForeground);

	    sb = new StringBuilder("_showAgitationBar: ");
	    sb.append(_showAgitationBar);
	}
	// For example, a name of "spring" gives "Agitation_Bar_promo_spring".
	ANALYTICS_PROMO_50_OFF = "Agitation_Bar_promo_" + _name;
    }

    @Override
    public final void init() {
	// The work is deferred until remote config is ready. The order is to read values, then mark
	// ready (which notifies the listener), then run the post-init runnable, so both see loaded
	// settings.
	RemoteConfig.runWhenReady(new Runnable() {
		@Override
		public final void run() {
		    initWithTagManager();
		    markConditionsReady();
		    if (_postInitRunnable != null) {
			_postInitRunnable.run();
		    }
		}
	    });
    }

    /**
     * Shares its lock with setOnConditionsReadyListener: a listener set before readiness is
     * notified here, and one set afterwards is notified by the setter.
     */
    private synchronized void markConditionsReady() {
	_conditionsReady = true;
	notifyConditionsReady();
    }

    protected String getEventLabel() {
	String name = getName();
	// A null or empty name gives just "GoPremiumPromotion_"; a name of "x" gives
	// "GoPremiumPromotion_x".
	return TextUtils.isEmpty(name) ? ANALYTICS_LABEL_PREFIX : (ANALYTICS_LABEL_PREFIX + name);
    }

    @Override
    public synchronized void setOnConditionsReadyListener(AgitationBarEntry.ConditionsReadyListener listener) {
	_listener = listener;
	// With a null listener, notifyConditionsReady does nothing, so passing null only clears the
	// registration.
	if (_conditionsReady) {
	    notifyConditionsReady();
	}
    }

    @Override
    public boolean isValidForAgitationBar() {
	if (!AnalyticsTracker.isAgitationBarEnabled()) {
	    return false;
	}

	boolean runningNow = isRunningNow();
	if (!runningNow) {
	    return false;
	}

	if (!_showAgitationBar) {
	    return false;
	}

	String lastGoPremiumPromotionName = getLastCloseGoPremiumPromotionName();
	// The bar is suppressed only when the last closed promotion has this promotion's name; no
	// store, no recorded close, or a different name leaves it valid.
	if (lastGoPremiumPromotionName != null) {
	    if (lastGoPremiumPromotionName.equals(getName())) {
		long lastGoPremiumPromotionTime = getLastCloseGoPremiumPromotionTime();
		long currentTimeMillis = System.currentTimeMillis();
		float accurate = AnalyticsTracker.getAgitationBarHideDays();
		// For example, 2.5 hide days is 216,000,000 ms; a close one day earlier (86,400,000 ms
		// ago) is below that, so the bar stays hidden.
		float numberOfMillis = 1f * 1000 * 60 * 60 * 24 * accurate; // number of milliseconds

		boolean notValid = currentTimeMillis - lastGoPremiumPromotionTime < numberOfMillis;
		return !notValid;
	    }
	}

	return true;
    }

    @Override
    public boolean isRunningNow() {
	// Premium is offered only if the tracker allows it and the user is not already premium.
	boolean offerPremium = AnalyticsTracker.shouldOfferPremium() && !PremiumManager.get().isPremium();
	if (DebugFlags.GO_PREMIUM_PROMOTION_LOGS.on) {
	    StringBuilder sb = new StringBuilder("isRunningNow: ");
	    sb.append(_enabled && getTitle() != null && getMessage() != null && offerPremium);
	    sb.append(" (_enabled");
	    sb.append(_enabled);
	    sb.append(" _title:");
	    sb.append(getTitle());
	    sb.append(" _message:");
	    sb.append(getMessage());
	    sb.append(" _offerPremium:");
	    sb.append(offerPremium);
	    sb.append(")");
	}
	// Title and message default to null when their keys are absent, so a promotion without text
	// never runs.
	return _enabled && getTitle() != null && getMessage() != null && offerPremium;
    }

    @Override
    public synchronized boolean areConditionsReady() {
	if (DebugFlags.GO_PREMIUM_PROMOTION_LOGS.on) {
	    StringBuilder sb = new StringBuilder("areConditionsReady");
	    sb.append(_conditionsReady);
	}
	return _conditionsReady;
    }

    @Override
    public String getMessage() {
	return _message;
    }

    public String getNotificationMessage() {
	return _message;
    }

    public String getTitle() {
	return _title;
    }

    /**
     * True when all three discount texts are null or empty; it decides the purchase source, the
     * click event parameter and the usage intent extra.
     */
    public boolean isUsage() {
	return TextUtils.isEmpty(_discountMonthly) && TextUtils.isEmpty(_discountYearly)
	    && TextUtils.isEmpty(_discountOneTime);
    }

    public String getDiscountBadge() {
	// Priority is yearly, then monthly, then one-time; if all are empty, the one-time value is
	// returned, which may be null or empty.
	if (!TextUtils.isEmpty(_discountYearly)) {
	    return _discountYearly;
	} else if (!TextUtils.isEmpty(_discountMonthly)) {
	    return _discountMonthly;
	} else {
	    return _discountOneTime;
	}
    }

    /**
     * A null period gives null; otherwise the discount text for that period's kind, only if it is
     * non-empty.
     */
    public String getDiscount(PriceRequests.Price period) {
	if (period == null) {
	    return null;
	}

	if (period.isMonthly() && !TextUtils.isEmpty(_discountMonthly)) {
	    return _discountMonthly;
	} else if (period.isYearly() && !TextUtils.isEmpty(_discountYearly)) {
	    return _discountYearly;
	} else if (period.isOneTime() && !TextUtils.isEmpty(_discountOneTime)) {
	    return _discountOneTime;
	}

	return null;
    }

    /**
     * Mirrors getDiscount. For example, a yearly period with an empty yearly text returns 1.0 even
     * if the yearly float was configured.
     */
    public float getDiscountFloat(PriceRequests.Price period) {
	if (period == null) {
	    return 1.0f;
	}

	if (period.isMonthly() && !TextUtils.isEmpty(_discountMonthly)) {
	    return _discountMonthlyFloat;
	} else if (period.isYearly() && !TextUtils.isEmpty(_discountYearly)) {
	    return _discountYearlyFloat;
	} else if (period.isOneTime() && !TextUtils.isEmpty(_discountOneTime)) {
	    return _discountOneTimeFloat;
	}

	return 1.0f;
    }

    public String getName() {
	return _name;
    }

    public String getPage() {
	return _page;
    }

    public String getModuleInGoPremium() {
	return _moduleInGoPremium;
    }

    public Boolean shouldDisplayUsageNotificationTextInGoPremium() {
    return _displayUsageNotificationInGoPremium;
    }

    @Override
    public void onShow() {
	if (_trackBanderol) {
	    StatManager.trackEvent(StatArg.Category.ModuleType.PREM_UPGRADE, ANALYTICS_PROMO_50_OFF, "displayed");
	}

	if (_hideCloseButtonWearOut < 0) {
	    return;
	}

	if (_agitationBarController != null) {
	    long currentTimeMillis = System.currentTimeMillis();
	    long lastCloseGoPremiumPromotionTime = getLastCloseGoPremiumPromotionTime();
	    float numberOfMillis = 1f * 1000 * 60 * 60 * 24 * _hideCloseButtonWearOut; // number of milliseconds

	    // With no close recorded, the stored time is 0, so the elapsed time equals the current
	    // epoch millis and the controls show; for example, a wear-out of 3 days needs more than
	    // 259,200,000 ms.
	    boolean hide = currentTimeMillis - lastCloseGoPremiumPromotionTime > numberOfMillis;

	    if (hide) {
		_agitationBarController.showControls();
	    }
	}
    }

    public String getPurchasedFrom() {
	return isUsage() ? ("PremiumFeatureNotification")
	    : ("Promo notification");
    }

    @Override
    public void onClick() {
	startGoPremiumActivity(getPurchasedFrom());

	if (_trackBanderol) {
	    StatManager.trackEvent(StatArg.Category.ModuleType.PREM_UPGRADE, ANALYTICS_PROMO_50_OFF, "go_premium");
	}

	AnalyticsEvent event = Analytics
	    .createEvent(PremiumManager.get().getProductInfo().getEventClickGoPremium());

	if (isUsage()) {
	    event.addParam("clicked_by", "usage_agitation_bar");
	} else {
	    event.addParam("clicked_by", "promo_agitation_bar");
	}

	event.send();

	onClose();
	if (_agitationBarController != null) {
	    _agitationBarController.dismiss();
	}

    }

    @Override
    public void onDismiss() {
	if (_trackBanderol) {
	    StatManager.trackEvent(StatArg.Category.ModuleType.PREM_UPGRADE, ANALYTICS_PROMO_50_OFF, "cancel");
	}
	onClose();
    }

    abstract public void startGoPremiumActivity(final String from);

    /**
     * One-shot handler used by start. alreadyShown is reset there so each start can show at most
     * one notification.
     */
    private final class NotificationConditionsListener implements AgitationBarEntry.ConditionsReadyListener {
      public boolean alreadyShown = false;

      @Override
      public final void onConditionsReady(AgitationBarEntry agitationBarEntry) {
        if (DebugFlags.GO_PREMIUM_PROMOTION_LOGS.on) {
          StringBuilder sb = new StringBuilder("_conditionsReadyNotificationListener onConditionsReady _alreadyShown:");
          sb.append(alreadyShown);
        }

        // Locks the listener instance so concurrent callbacks cannot both pass the alreadyShown
        // check.
        synchronized (this) {
          if (alreadyShown) {
            return;
          }
          alreadyShown = true;
          // Short-circuit evaluation means showNotification runs only when conditions are ready
          // and the promotion is running. True means the build has started; the notification
          // itself is posted later from the image callback.
          boolean notificationShown = agitationBarEntry.areConditionsReady() && agitationBarEntry.isRunningNow()
                  && showNotification();
          // Exactly one of the two runnables is posted per handled callback.
          DialogUtils.post(notificationShown ? _ifNotificationShown : _ifNoNotificationShown);
        }
      }
    }

    protected void notifyConditionsReady() {
	if (_listener != null) {
	    _listener.onConditionsReady(this);
	}
    }

    /**
     * Requires notifications enabled by config and a passing ForegroundChecker.check. The load is
     * counted via trackNotification before that check, so it is counted even when nothing is
     * shown.
     */
    protected boolean showNotification() {
    if (_showNotification) {
        StatManager.trackNotification(1);

	    if (_trackNotification) {
		StatManager.trackEvent(StatArg.Category.ModuleType.NOTIFICATION, getEventLabel(),
			      "notification_loaded");
	    }
	    if (ForegroundChecker.check()) {
        createNotification(this);
		return true;
	    } else {
		return false;
	    }
	} else {
	    return false;
	}
    }

    /**
     * With fromPush, stored push data is scanned from the last index down, keeping the earlierOf
     * result separately for promo and usage topics and then the earlierOf the two. Topics in
     * neither group are ignored. If the push-based subclass cannot be built, the default subclass
     * is tried; if that also fails, null is returned.
     */
    public static GoPremiumPromotion createInstance(final PreferenceStore preferenceStore, boolean fromPush) {
      PushNotificationData pushData = null;
      if (fromPush) {
        List<PushNotificationData> data = com.mb.mon.PushNotificationManager.getStoredNotifications();
        PushNotificationData promoPush = null;
        PushNotificationData usageNotification = null;
        // An empty list leaves both candidates null, so pushData stays null and the default
        // subclass is used.
        for (int i = data.size()-1; i >= 0; --i) {
          PushNotificationData push = data.get(i);
          String topic = push.getTopic();
          if (com.mb.mon.PushNotificationManager.isPromoSubscribed(topic)) {
            if (promoPush == null) {
              promoPush = push;
            } else {
              promoPush = com.mb.mon.PushNotificationManager.earlierOf(promoPush, push);
            }
          } else if (com.mb.mon.PushNotificationManager.isUsageSubscribed(topic)) {
            if (usageNotification == null) {
              usageNotification = push;
            } else {
              usageNotification = com.mb.mon.PushNotificationManager.earlierOf(usageNotification, push);
            }
          }
        }
        if (promoPush != null && usageNotification != null) {
          pushData = com.mb.mon.PushNotificationManager.earlierOf(promoPush, usageNotification);
        } else if (promoPush != null) {
          pushData = promoPush;
        } else if (usageNotification != null) {
          pushData = usageNotification;
        }
      }
      // Loaded by name; any Throwable (class absent, no matching constructor, constructor failure)
      // is caught and falls through to the default subclass below.
      if (fromPush && pushData != null) {
        try {
          Class<?> clazz = Class.forName("com.dalnevia.office.monetization.agitation.bar.GoPremiumPushPromotion");
          Constructor<?> constructor = clazz.getConstructor(PreferenceStore.class, PushNotificationData.class);
          GoPremiumPromotion promo = (GoPremiumPromotion)constructor.newInstance(preferenceStore, pushData);
          return promo;
        } catch (Throwable th) {
          th.printStackTrace();
        }
      }

      try {
        Class<?> clazz = Class.forName("com.dalnevia.office.monetization.agitation.bar.GoPremiumPromotionOffice");
        Constructor<?> constructor = clazz.getConstructor(PreferenceStore.class);
        GoPremiumPromotion promo = (GoPremiumPromotion)constructor.newInstance(preferenceStore);
        return promo;
      } catch (Throwable th) {
        if (DebugFlags.GO_PREMIUM_PROMOTION_LOGS.on) {
          th.printStackTrace();
        }
        return null;
      }
    }

    /**
     * An active custom promotion takes precedence. Otherwise the promotion is built with a null
     * store, so that instance records no closes and never suppresses its bar.
     */
    public static GoPremiumPromotion createTodaysPromotion() {
      if (CustomGoPremiumPromotion.isActive()) {
        return new CustomGoPremiumPromotion();
      } else {
        return createInstance(null, true);
      }
    }

    // Notifications

    @Override
    public void start(final Runnable ifNoNotification, final Runnable ifNotification) {
        _ifNoNotificationShown = ifNoNotification;
        _ifNotificationShown = ifNotification;
        _fromNotification = true;
        BackgroundTask mainTask = new BackgroundTask() {
            @Override
            protected void onPostExecute(Object result) {
                Boolean aBoolean = (Boolean) result;
                super.onPostExecute(aBoolean);
                if (aBoolean) {
                    DialogUtils.post(ifNoNotification);
                }
            }

            @Override
            protected Object runInBackground() {
                if (ForegroundChecker.check()) {
                // Remote config and the premium manager are prepared before init, because init's
                // callback and isRunningNow depend on them.
                RemoteConfig.initialize();
                if (PremiumManager.get() == null) {
                    PremiumManager.init();
                }
                    _conditionsReadyNotificationListener.alreadyShown = false;
                    init();
                    setOnConditionsReadyListener(null); // detach any previous listener
                    // If an earlier init already marked conditions ready, this call fires the
                    // listener at once with the current settings; the later markConditionsReady
                    // from the new init then finds alreadyShown true and does nothing.
                    setOnConditionsReadyListener(_conditionsReadyNotificationListener);
                    return false;
                } else {
                    return true;
                }
            }
        };

        mainTask.executeOnExecutor(DialogUtils.executor);
    }
    private boolean _fromNotification = false;
    /**
     * Lazily caches the system notification service on first use.
     */
    private NotificationManager getNotificationManager() {
        if (_notificationManager == null) {
            _notificationManager = (NotificationManager) AppContext.get().getSystemService(
            Context.NOTIFICATION_SERVICE);
        }
        return _notificationManager;
    }

    private void createNotification(final NotificationUtils.NotificationCallback sink) {
        // The picture loads asynchronously. Either callback builds the notification, with or
        // without the bitmap, and hands it to the sink, which is this promotion's onNotification.
        ImageLoader.load(_notificationPictureURL, new NotificationImageCallback(this, sink));
    }

    /**
     * The extras carry the promotion name, tracking and usage flags, the upgrade component from
     * the subclass and the page to open.
     */
    protected Intent createNotificationIntent() {
         Intent notificationIntent = new Intent(AppContext.get(), FBNotificationActivity.class);
         notificationIntent.setAction("com.fenlerel.ACTION_ACTION_GO_PREMIUM_PROMO");
         notificationIntent.putExtra("promoName", getName());
         notificationIntent.putExtra("com.fenlerel.track", _trackNotification);
         notificationIntent.putExtra("com.fenlerel.usage", isUsage());
         notificationIntent.putExtra("component", getGoPremiumComponent());
         notificationIntent.putExtra(BaseGoPremiumActivity.GO_PREMIUM_PAGE_NAME,
                                     getModuleInGoPremium());

         return notificationIntent;
    }

    public PendingIntent getUpdateNotificationIntent() {

        Intent notificationIntent = createNotificationIntent();

        // The request code comes from the name's hash, and FLAG_UPDATE_CURRENT replaces the extras
        // of an existing PendingIntent with the same code.
        return PendingIntent.getActivity(AppContext.get(), getName().hashCode(), notificationIntent,
                                         PendingIntent.FLAG_UPDATE_CURRENT);
    }
    protected AgitationBar.AgitationBarController _agitationBarController;

    @Override
    public void setAgitationBarController(AgitationBar.AgitationBarController controller) {
        _agitationBarController = controller;
        setActivity(controller.getActivity());
    }

    /**
     * Stores when and which promotion was last closed; isValidForAgitationBar compares against
     * both values, and onShow only against the time.
     */
    private void onClose() {
	if (_preferencesManager != null) {
	    _preferencesManager.putLong(CLOSE_GO_PREMIUM_PROMOTION_TIME, System.currentTimeMillis());
	    _preferencesManager.putString(CLOSE_GO_PREMIUM_PROMOTION_NAME, getName());
	}
    }

    /**
     * Returns 0 when nothing is stored or there is no store, so the elapsed-time checks treat the
     * promotion as closed long ago.
     */
    private long getLastCloseGoPremiumPromotionTime() {
	if (_preferencesManager != null) {
	    return _preferencesManager.getLong(CLOSE_GO_PREMIUM_PROMOTION_TIME, 0);
	}
	return 0;
    }

    private String getLastCloseGoPremiumPromotionName() {
	if (_preferencesManager != null) {
	    return _preferencesManager.getString(CLOSE_GO_PREMIUM_PROMOTION_NAME, null);
	}
	return null;
    }

    protected void setOnPostInit(Runnable postInitRunnable) {
	_postInitRunnable = postInitRunnable;
    }

    public void setActivity(Activity activity) {
	this.activity = activity;
    }

    @Override
    public void onNotification(Notification notification) {
        getNotificationManager().notify(NOTIFY_ID, notification);
    }

    public boolean fromPushNotification() {
        return false;
    }

    @Override
    public void clean() {

    }
}
