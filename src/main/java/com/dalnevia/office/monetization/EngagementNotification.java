/*
 * Shows one re-engagement notification, built from a random message fetched from the remote
 * service, when remote config enables it and the app has not been opened within a configured
 * number of days. trackAppOpened writes the open time to preferences, and init compares it against
 * the period before fetching. start runs init on a background executor and attaches the internal
 * listener. onValue reads the message fields through reflection and marks readiness whether or not
 * that succeeds, and the listener then shows the notification and posts one of two callbacks.
 */
package com.dalnevia.office.monetization;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.mb.mon.NotificationUtils;
import com.fenlerel.android.AppContext;
import com.fenlerel.apps.MsAppsClient;
import com.fenlerel.debug.DebugFlags;
import com.fenlerel.config.RemoteConfig;
import com.fenlerel.registration2.PremiumManager;
import com.fenlerel.threads.BackgroundTask;
import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.search.SearchScheduler;
import com.dalnevia.office.ForegroundChecker;
import com.dalnevia.office.logging.AppLogger;
import com.dalnevia.office.googleAnaliticsTracker.StatArg;
import com.dalnevia.office.googleAnaliticsTracker.StatManager;
import com.dalnevia.office.eula.EulaSettings;
import com.dalnevia.office.util.DialogUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class EngagementNotification implements MsAppsClient.Listener<MsAppsClient.CustomMsg>, com.mb.mon.MonetizationFeature, AgitationBarEntry {
    public static final String TAG = "EngagementNotification";
    /**
     * A single fixed ID, so each new engagement notification replaces the previous one.
     */
    private static final int NOTIFY_ID = -600;
    private static final String PREFERENCES_KEY = "engagement_notification";
    /**
     * Holds the time written by trackAppOpened and read back by getLastOpenedTime.
     */
    private static final String PREFERENCES_LAST_SHOWN_TIMESTAMP = "engagement_notification_last_shown_timestamp";
    private static final String TAG_MANAGER_FEATURE_ENABLED = "engagement_notification_enabled";
    private static final String TAG_MANAGER_FEATURE_TAG = "engagement_notification_tag";
    private static final String TAG_MANAGER_FEATURE_INACTIVE_PERIOD_NOTIFICATION = "engagement_notification_inactive_period";
    private static final String TAG_MANAGER_FEATURE_INTENT_NOTIFICATION = "engagement_notification_intent";

    private static final String ANALYTICS_LABEL_PREFIX = "EngagementNotification_";


    /**
     * Called from showNotification with false, so showing a notification also resets the
     * inactivity clock; with true, it also starts a CustomNotification with null callbacks once
     * the license check finishes, if the EULA is accepted and the custom check has not passed.
     */
    public static void trackAppOpened(boolean checkLicense) {
        new BackgroundTask(() -> {
            new PreferenceStore(PREFERENCES_KEY).putLong(PREFERENCES_LAST_SHOWN_TIMESTAMP, System.currentTimeMillis());
            if (checkLicense) {
                PremiumManager.getInstance().runAfterLicenseCheck(() -> {
                    AppLogger.log(Log.DEBUG, TAG, "licenseCheckFinished");
                    if (EulaSettings.isAccepted() && !CustomNotificationCheck.isCheckPassed()) {
                        CustomNotification.createInstance().start(null, null, false);
                    }
                });
            }
        }).start();

    }

    protected EngagementNotification() {
        scheduleNotificationShow();
    }

    private void scheduleNotificationShow() {
        SearchScheduler.schedule();
    }

    private boolean _enabled;
    private String _tag;
    /**
     * Measured in days and may be fractional; a value of 0 disables the inactivity condition.
     */
    private float _inactivePeriodInDays;
    private String _intentClass;

    private boolean _conditionsReady = false;
    private AgitationBarEntry.ConditionsReadyListener _listener;
    private Runnable _ifNoNotificationShown;
    private Runnable _ifNotificationShown;
    private NotificationManager _notificationManager;
    private boolean _trackNotification;


    public void init() {
        RemoteConfig.runWhenReady(new Runnable() {

            @Override
            public void run() {
                _enabled = RemoteConfig.getBoolean(TAG_MANAGER_FEATURE_ENABLED, false);
                _tag = RemoteConfig.getString(TAG_MANAGER_FEATURE_TAG, (String) null);
                _trackNotification = RemoteConfig.getBoolean("notification_events_track", false);
                _inactivePeriodInDays = RemoteConfig.getFloat(TAG_MANAGER_FEATURE_INACTIVE_PERIOD_NOTIFICATION, 0f);
                _intentClass = RemoteConfig.getString(TAG_MANAGER_FEATURE_INTENT_NOTIFICATION, (String) null);

                // On the very first run the current time is stored and returned, so the app counts
                // as just opened.
                long lastOpenedTime = getLastOpenedTime();
                long currentTime = System.currentTimeMillis();
                // The day length in ms is 86,400,000; for example, a 3-day period gives
                // 259,200,000 ms, and a last open 2 days ago (172,800,000 ms) is less, so the
                // feature is switched off.
                boolean lessThanInactivityPeriod = (currentTime - lastOpenedTime) < _inactivePeriodInDays * (24 * 60 * 60 * 1000);
                if (lessThanInactivityPeriod) {
                    _enabled = false;
                }
                // When disabled, readiness is announced with no fetch, and isRunningNow stays
                // false, so the listener posts the no-notification callback.
                if (!_enabled) {
                    _conditionsReady = true;
                    notifyConditionsReady();
                    return;
                }
                // The tag may be null when remote config has no value for it.
                MsAppsClient.getRandomCustomMessage(_tag).executeAsync(EngagementNotification.this);
            }
        });
    }

    private long getLastOpenedTime() {
        long timestamp = _preferencesManager.getLong(PREFERENCES_LAST_SHOWN_TIMESTAMP, -1);
        if (timestamp == -1) {
            timestamp = System.currentTimeMillis();
            _preferencesManager.putLong(PREFERENCES_LAST_SHOWN_TIMESTAMP, timestamp);
        }
        return timestamp;
    }

    /**
     * Initialized with the field so that getLastOpenedTime can use it as soon as init's runnable
     * runs.
     */
    private PreferenceStore _preferencesManager = new PreferenceStore(PREFERENCES_KEY);
    private String _message = null;
    private String _title = null;
    private String _id = null;
    private Intent _openIntent = null;
    private boolean _showSplash;

    @Override
    public synchronized void onValue(MsAppsClient.Result<MsAppsClient.CustomMsg> result) {
        if (result != null) {
            // The ID is stored before the reflective calls, so it is kept even if they fail.
            _id = result.getValue().getId();
            try {
                // CustomMessage is reached through reflection only
                Class customMessageClass = Class.forName("com.dalnevia.office.fragment.msgcenter.CustomMessage");
                Constructor constructor = customMessageClass.getConstructor(MsAppsClient.CustomMsg.class);
                Object customMessage = constructor.newInstance(result.getValue());
                Method getTitleMethod = customMessageClass.getMethod("getTitle");
                _title = (String) getTitleMethod.invoke(customMessage);
                Method getMessageMethod = customMessageClass.getMethod("getSubtitle");
                _message = (String) getMessageMethod.invoke(customMessage);
                Method getOpenIntentMethod = customMessageClass.getMethod("getOpenIntent");
                _openIntent = (Intent) getOpenIntentMethod.invoke(customMessage);
                Method showSplashMethod = customMessageClass.getMethod("showSplash");
                // The boxed Boolean returned by invoke is unboxed by this cast.
                _showSplash = (boolean) showSplashMethod.invoke(customMessage);

                _conditionsReady = true;
                notifyConditionsReady();

            } catch (Exception e) {
                e.printStackTrace();
                _conditionsReady = true;
                notifyConditionsReady();
            }

        } else {
            _conditionsReady = true;
            notifyConditionsReady();
        }
    }

    @Override
    public synchronized void setOnConditionsReadyListener(ConditionsReadyListener listener) {
        // Replaying readiness here matters because start calls init before attaching the listener,
        // and the fetch may finish first.
        _listener = listener;
        if (_conditionsReady) {
            notifyConditionsReady();
        }
    }

    @Override
    public boolean isValidForAgitationBar() {
        return isRunningNow();
    }

    @Override
    public boolean isRunningNow() {
        // A notification can be built only when both the title and the subtitle were read.
        return _enabled && _title != null && _message != null;
    }

    @Override
    public synchronized boolean areConditionsReady() {
        return _conditionsReady;
    }


    public String getMessage() {
        return _message;
    }

    public String getTitle() {
        return _title;
    }

    public String getName() {
        return _tag;
    }

    public boolean showSplash() {
        return _showSplash;
    }

    private void notifyConditionsReady() {
        if (_listener != null) {
            _listener.onConditionsReady(this);
        }
    }

    public static EngagementNotification createInstance() {
        return new EngagementNotification();
    }

    @Override
    public void start(final Runnable ifNoNotificationShown, final Runnable ifNotificationShown) {
        _ifNoNotificationShown = ifNoNotificationShown;
        _ifNotificationShown = ifNotificationShown;

        new AsyncTask() {

            @Override
            protected void onPostExecute(Object aBoolean) {
                super.onPostExecute(aBoolean);
                // True here means the foreground check failed, so no fetch was started and the
                // no-notification callback is posted directly.
                boolean enabled = (boolean) aBoolean;
                if (enabled) {
                    DialogUtils.post(ifNoNotificationShown);
                }
            }

            @Override
            protected Object doInBackground(Object[] params) {
                RemoteConfig.ensureLoaded();

                boolean enabled = false;

                if (ForegroundChecker.check()) {
                    if (com.fenlerel.registration2.PremiumManager.peekInstance() == null) {
                        PremiumManager.getInstance();
                    }
                    init();

                    setOnConditionsReadyListener(null);
                    setOnConditionsReadyListener(_conditionsReadyNotificationListener);
                } else {
                    enabled = true;
                }
                return enabled;
            }
        }.executeOnExecutor(DialogUtils.BACKGROUND_EXECUTOR);
    }

    /**
     * Shows the notification only after readiness with a usable message; otherwise it posts the
     * no-notification callback.
     */
    private AgitationBarEntry.ConditionsReadyListener _conditionsReadyNotificationListener = new AgitationBarEntry.ConditionsReadyListener() {

        @Override
        public void onConditionsReady(AgitationBarEntry entry) {
            boolean engagementNotificationShown = false;
            if (entry.areConditionsReady() && entry.isRunningNow()) {
                engagementNotificationShown = showNotification();
            }
            if (engagementNotificationShown) {
                DialogUtils.post(_ifNotificationShown);
            } else {
                DialogUtils.post(_ifNoNotificationShown);
            }
        }
    };

    /**
     * Lazily fetched and cached for each instance.
     */
    private NotificationManager getNotificationManager() {
        if (_notificationManager == null) {
            _notificationManager = (NotificationManager) AppContext.get().getSystemService(Context.NOTIFICATION_SERVICE);
        }

        return _notificationManager;
    }

    private boolean showNotification() {
        if (ForegroundChecker.check()) {
            // The open time is refreshed first, so a later init within the inactivity period
            // disables the feature.
            trackAppOpened(false);


            // The loaded event and both analytics events are reported only when remote config
            // turns tracking on.
            if (_trackNotification) {
                StatManager.reportEvent(1);
                StatManager.trackEvent(StatArg.Category.ModuleType.NOTIFICATION, getEngagementNotificationEventLabel(), "notification_loaded");
            }
            getNotificationManager().notify(NOTIFY_ID, createNotification());
            return true;
        }
        return false;
    }

    private String getEngagementNotificationEventLabel() {
        String name = getName();
        // For example, the name "weekly" gives "EngagementNotification_weekly", while a null or
        // empty name gives just the prefix.
        return !TextUtils.isEmpty(name) ? ANALYTICS_LABEL_PREFIX + name : ANALYTICS_LABEL_PREFIX;
    }


    private Notification createNotification() {
        String title = AppContext.get().getString(R.string.version_app_name);


        final NotificationCompat.Builder builder = NotificationUtils.createNotificationBuilder();
        builder
                .setTicker(AppContext.get().getString(R.string.app_name))
                .setContentIntent(getUpdateNotificationIntent())
                .setAutoCancel(true);

        // The title and text come from the fetched message, and the app-name title read above is
        // not passed in.
        final Notification tmp1 = NotificationUtils.buildNotification(builder, getTitle(), getMessage(), R.drawable.notif_os_logo);
        NotificationUtils.configureBuilder(builder);

        // The counter event is reported every time, but the shown event is tracked only when
        // tracking is enabled.
        StatManager.reportEvent(1);
        if (_trackNotification) {
            StatManager.trackEvent(StatArg.Category.ModuleType.NOTIFICATION, getEngagementNotificationEventLabel(), "notification_shown");
        }
        return tmp1;
    }

    public PendingIntent getUpdateNotificationIntent() {
        Class clazz = NotificationUtils.getLaunchActivityClass(showSplash());
        Intent notificationIntent = new Intent(AppContext.get(), clazz);
        notificationIntent.setAction("com.fenlerel.ACTION_CUSTOM_NOTIFICATION");
        notificationIntent.putExtra("com.fenlerel.ACTION_CUSTOM_NOTIFICATION.INTENT", getOpenIntent());
        notificationIntent.putExtra("com.fenlerel.ACTION_CUSTOM_NOTIFICATION.ID", getId());

        // Same scheme as in CustomNotification, for example 10 + 2 * 31 = 72, and this relies on
        // _id having been set by onValue.
        int notification_id = notificationIntent.hashCode() + getId().hashCode() * 31;

        PendingIntent intent = PendingIntent.getActivity(AppContext.get(), notification_id,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return intent;
    }


    private Intent getOpenIntent() {
        return _openIntent;
    }

    private String getId() {
        return _id;
    }

}
