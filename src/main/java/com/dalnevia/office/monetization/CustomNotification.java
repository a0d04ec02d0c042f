/*
 * Fetches custom messages for a tag read from remote config, adds them to the message center, and
 * posts a system notification for each message flagged to show as one. start stores two callbacks,
 * attaches the internal readiness listener and calls init. init waits for remote config, then
 * postInit either marks readiness at once (no tag) or requests the messages, and onValue marks
 * readiness when they arrive. Readiness goes to the current listener through
 * notifyConditionsReady, and setOnConditionsReadyListener replays it when readiness came first.
 * The internal listener shows what is needed, then posts exactly one of the two callbacks through
 * DialogUtils.
 */
package com.dalnevia.office.monetization;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.mb.mon.NotificationUtils;
import com.fenlerel.android.AppContext;
import com.fenlerel.apps.MsAppsClient;
import com.fenlerel.connect.client.utils.ImageLoader;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.analytics.tracking.AnalyticsTracker;
import com.fenlerel.config.RemoteConfig;
import com.fenlerel.registration2.PremiumManager;
import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.search.SearchScheduler;
import com.dalnevia.office.ForegroundChecker;
import com.dalnevia.office.logging.AppLogger;
import com.dalnevia.office.fragment.msgcenter.CustomMessage;
import com.dalnevia.office.fragment.msgcenter.MessageCenterController;
import com.dalnevia.office.googleAnaliticsTracker.StatManager;
import com.dalnevia.office.util.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class CustomNotification implements MsAppsClient.Listener<List<MsAppsClient.CustomMsg>>, com.mb.mon.MonetizationFeature, AgitationBarEntry {
    public static final String TAG = "CustomNotification";
    public static final int NOTIFY_ID = -700;
    public static final boolean DEBUG_NOTIFICATION = AnalyticsTracker.isNotificationDebugEnabled();
    /**
     * Set from the fetch result in onValue and may be null; isRunningNow treats null or empty as
     * nothing to show.
     */
    protected List<MsAppsClient.CustomMsg> _messages;
    /**
     * True only when postInit read a non-empty tag from remote config.
     */
    protected boolean _enabled;
    /**
     * Only ever assigned true, so after the first readiness any later setOnConditionsReadyListener
     * call fires the listener immediately.
     */
    protected boolean _conditionsReady = false;
    private static final String TAG_MANAGER_FEATURE_TAG = "custom_notification_tag";
    private static final String TAG_MANAGER_FIREBASE_TRACK = "custom_notification_firebase_track";
    private String _tag;
    /**
     * Static and fetched lazily, so all instances share one manager.
     */
    private static NotificationManager _notificationManager;
    private AgitationBarEntry.ConditionsReadyListener _listener;
    private Runnable _ifNoNotificationShown;
    private Runnable _ifNotificationShown;
    /**
     * Null means no error is recorded; onValue stores the result's error, or the server error code
     * when the result itself is null.
     */
    private String _apiErrorCode = null;

    /**
     * Internal listener installed by start; it does all the showing work once the fetch has
     * finished.
     */
    private AgitationBarEntry.ConditionsReadyListener _conditionsReadyNotificationListener = new AgitationBarEntry.ConditionsReadyListener() {

        @Override
        public void onConditionsReady(AgitationBarEntry entry) {
            // The check is recorded as passed only when the feature is enabled and the fetch
            // reported no error; EngagementNotification.trackAppOpened reads it to decide whether
            // to start another instance.
            if (_enabled && _apiErrorCode == null) {
                CustomNotificationCheck.markCheckPassed();
            }
            if (DEBUG_NOTIFICATION) AppLogger.log(Log.DEBUG, TAG, "_conditionsReadyNotificationListener onConditionsReady");
            boolean customNotificationShown = false;
            // Both steps below iterate _messages, so they run only when readiness is reached and
            // isRunningNow has confirmed a non-empty list.
            if (entry.areConditionsReady() && entry.isRunningNow()) {
                addMessagesToMessageCenter();
                customNotificationShown = showNotificationsIfNeeded();
            }
            // Exactly one of the two callbacks is posted, including when the feature is disabled
            // or the fetch failed.
            if (customNotificationShown) {
                DialogUtils.post(_ifNotificationShown);
            } else {
                DialogUtils.post(_ifNoNotificationShown);
            }
        }
    };

    /**
     * The constructor only logs and calls SearchScheduler.schedule; no fetch starts until start or
     * init is called.
     */
    protected CustomNotification() {
        if (DEBUG_NOTIFICATION) AppLogger.log(Log.DEBUG, TAG, "Constructor");
        scheduleNotificationShow();
    }

    private void scheduleNotificationShow() {
        SearchScheduler.schedule();
    }

    /**
     * The tag is read only after remote config is ready, so postInit never sees a config that has
     * not loaded.
     */
    public void init() {
        RemoteConfig.runWhenReady(new Runnable() {

            @Override
            public void run() {
                postInit();
            }
        });
    }

    protected void postInit() {
        _tag = RemoteConfig.getString(TAG_MANAGER_FEATURE_TAG);
        _enabled = !TextUtils.isEmpty(_tag);
        if (DEBUG_NOTIFICATION) AppLogger.log(Log.DEBUG, TAG, "_enabled: " + _enabled);
        if (DEBUG_NOTIFICATION) AppLogger.log(Log.DEBUG, TAG, "_tag: " + _tag);
        // When the feature is disabled, readiness is set and announced under the same lock that
        // setOnConditionsReadyListener holds, so a listener set at the same moment is notified
        // once rather than missed.
        if (!_enabled) {
            synchronized(this) {
                if (!_enabled) {
                    _conditionsReady = true;
                    notifyConditionsReady();
                }
                return;
            }
        }
        // The old error is cleared before each new request so that a previous failure cannot block
        // the passed-check mark for this run.
        _apiErrorCode = null;
        MsAppsClient.getCustomMessage(_tag).executeAsync(this);
    }

    @Override
    public void onValue(MsAppsClient.Result<List<MsAppsClient.CustomMsg>> result) {
        // A null result leaves _messages at its previous value and records a server error instead.
        if (result != null) {
            List<MsAppsClient.CustomMsg> messages = result.getValue();
            _apiErrorCode = result.getError();
            _messages = messages;
        } else {
            _apiErrorCode = ApiErrorCode.serverError.toString();
        }
        if (DEBUG_NOTIFICATION) AppLogger.log(Log.DEBUG, TAG, "onValue:" + result);
        // Readiness is set even after an error so that a waiting listener is always called and can
        // post the no-notification callback.
        _conditionsReady = true;
        notifyConditionsReady();
    }

    @Override
    public synchronized void setOnConditionsReadyListener(AgitationBarEntry.ConditionsReadyListener listener) {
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
        if (DEBUG_NOTIFICATION) AppLogger.log(Log.DEBUG, TAG, "isRunningNow: " + (_enabled && _messages != null && _messages.size() > 0) + " (_enabled" + _enabled + "  _messages: " + (_messages == null ? "null" : "size=" + _messages.size()));
        // For example, enabled with two messages gives true, while enabled with an empty list
        // gives false.
        return _enabled && _messages != null && _messages.size() > 0;
    }

    @Override
    public synchronized boolean areConditionsReady() {
        if (DEBUG_NOTIFICATION) AppLogger.log(Log.DEBUG, TAG, "areConditionsReady" + _conditionsReady);
        return _conditionsReady;
    }

    public String getName() {
        return _tag;
    }

    /**
     * This does nothing while no listener is set, which is why setOnConditionsReadyListener
     * replays readiness.
     */
    protected void notifyConditionsReady() {
        if (_listener != null) {
            _listener.onConditionsReady(this);
        }
    }

    /**
     * Each call builds a new instance, and each constructor calls SearchScheduler.schedule again.
     */
    public static CustomNotification createInstance() {
        return new CustomNotification();
    }

    @Override
    public void start(Runnable ifNoNotificationShown, Runnable ifNotificationShown) {
        start(ifNoNotificationShown, ifNotificationShown, true);
    }

    public void start(Runnable ifNoNotificationShown, Runnable ifNotificationShown, boolean startedFromNotification) {
        _ifNoNotificationShown = ifNoNotificationShown;
        _ifNotificationShown = ifNotificationShown;


        // Recorded here; trackAppOpened passes false.
        _startedFromNotification = startedFromNotification;
        if (DEBUG_NOTIFICATION) AppLogger.log(Log.DEBUG, TAG, "start onConditionsReady start");
        RemoteConfig.ensureLoaded();

        // This creates the PremiumManager singleton only if it does not exist yet.
        if (PremiumManager.peekInstance() == null) {
            PremiumManager.getInstance();
        }

        // Clearing first and then setting the internal listener fires it at once if this instance
        // is already ready from an earlier run, before init starts a new fetch.
        setOnConditionsReadyListener(null);
        setOnConditionsReadyListener(_conditionsReadyNotificationListener);
        init();
        if (DEBUG_NOTIFICATION) AppLogger.log(Log.DEBUG, TAG, "start onConditionsReady end");
    }

    public static NotificationManager getNotificationManager() {
        if (_notificationManager == null) {
            _notificationManager = (NotificationManager) AppContext.get().getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return _notificationManager;
    }

    private boolean showNotification(final CustomMessage message) {
        // Returns true as soon as building is requested; when the message has a picture, the
        // notification is posted later from the image callback.
        if (ForegroundChecker.check() && !message.isNotificationShown()) {
            createNotification(message, new NotificationUtils.NotificationCallback() {
                @Override
                public void onNotification(Notification notification) {
                    CustomNotification.this.onNotification(notification, message);
                }
            });
            return true;
        }
        return false;
    }

    protected void onNotification(Notification tmp, CustomMessage message) {
        // Each message uses its own notification ID, so several messages appear side by side
        // instead of replacing each other; marking the message as shown makes showNotification
        // skip it next time.
        getNotificationManager().notify(message.getNotificationID(), tmp);
        MessageCenterController.getInstance().setMessageAsNotificationShown(message);
    }

    /**
     * The callback receives the finished notification: synchronously when there is no picture URL,
     * otherwise after the image loads or fails to load.
     */
    private void createNotification(final CustomMessage message, final NotificationUtils.NotificationCallback ifNoNotificationShown) {
        String title = AppContext.get().getString(R.string.version_app_name);
        final String pictureURL = message.getNotificationPictureURL();

        final NotificationCompat.Builder builder = NotificationUtils.createNotificationBuilder();
        builder
                .setTicker(AppContext.get().getString(R.string.app_name))
                .setContentIntent(getNotificationIntent(message))
                .setAutoCancel(true)
                .setOngoing(message.isOngoing());
        NotificationUtils.configureBuilder(builder);

        if (pictureURL == null) {
            ifNoNotificationShown.onNotification(NotificationUtils.buildNotification(builder, message.getTitle(), message.getSubtitle(), R.drawable.notif_os_logo));
        } else {
            ImageLoader.load(pictureURL, new ImageLoader.Callback() {
                @Override
                public void onLoaded(Bitmap image) {
                    ifNoNotificationShown.onNotification(NotificationUtils.buildNotification(builder, message.getTitle(), message.getSubtitle(), R.drawable.notif_os_logo, image));
                }

                @Override
                public void onFailed() {
                    // Without the picture, fall back to a plain notification
                    NotificationCompat.Builder builder1 = NotificationUtils.createNotificationBuilder();
                    // The fallback builder does not call setOngoing, so the plain notification is
                    // never ongoing, whatever the message requests.
                    builder1
                            .setTicker(AppContext.get().getString(R.string.app_name))
                            .setContentIntent(getNotificationIntent(message))
                            .setAutoCancel(true);
                    NotificationUtils.configureBuilder(builder1);
                    Notification tmp1 = NotificationUtils.buildNotification(builder1, message.getTitle(), message.getSubtitle(), R.drawable.notif_os_logo);
                    ifNoNotificationShown.onNotification(tmp1);

                }
            });
        }

        // The event is reported once per call, before any picture has finished loading.
        StatManager.reportEvent(1);
    }

    public PendingIntent getNotificationIntent(CustomMessage message) {
        Class clazz = NotificationUtils.getLaunchActivityClass(message.showSplash());
        Intent notificationIntent = new Intent(AppContext.get(), clazz);
        notificationIntent.setAction("com.fenlerel.ACTION_CUSTOM_NOTIFICATION");
        notificationIntent.putExtra("com.fenlerel.ACTION_CUSTOM_NOTIFICATION.INTENT", message.getOpenIntent());
        notificationIntent.putExtra("com.fenlerel.ACTION_CUSTOM_NOTIFICATION.ID", message.getId());

        // The request code combines the intent hash with the message ID hash, for example 10 + 2 *
        // 31 = 72, and int overflow simply wraps; FLAG_UPDATE_CURRENT replaces the extras of a
        // pending intent that matches.
        int notification_id = notificationIntent.hashCode() + message.getId().hashCode() * 31;

        PendingIntent intent = PendingIntent.getActivity(AppContext.get(), notification_id,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return intent;
    }

    /**
     * Every fetched message is wrapped and added; this must only run when _messages is non-null,
     * which the caller guarantees through isRunningNow.
     */
    private void addMessagesToMessageCenter() {
        if (DEBUG_NOTIFICATION) AppLogger.log(Log.DEBUG, TAG, " addMessagesToMessageCenter");

        MessageCenterController messageCenterController = MessageCenterController.getInstance();
        List<String> origTrackingIDs = new ArrayList<>();
        for (MsAppsClient.CustomMsg msg : _messages) {
            if (DEBUG_NOTIFICATION) AppLogger.log(Log.DEBUG, TAG, " addMessagesToMessageCenter " + msg.getId());

            CustomMessage message = new CustomMessage(msg);
            origTrackingIDs.add(message.getTrackingID());
            messageCenterController.addCustomMessage(message);
        }
    }

    /**
     * Returns true if at least one message was actually handed to showNotification and accepted.
     */
    private boolean showNotificationsIfNeeded() {
        List<String> origTrackingIDs = new ArrayList<>();
        List<String> notificationTrackingIDs = new ArrayList<>();
        List<String> notificationShownTrackingIDs = new ArrayList<>();
        boolean customNotificationShown = false;
        for (MsAppsClient.CustomMsg msg : _messages) {
            CustomMessage message = new CustomMessage(msg);
            CustomMessage messageRuntime = MessageCenterController.getInstance().getCustomMessageByID(message.getId());
            // The message center's stored copy is preferred because it holds the shown flag; an
            // unknown message is added so that it can be tracked from now on.
            if (messageRuntime == null) {
                MessageCenterController.getInstance().addCustomMessage(message);
            } else {
                message = messageRuntime;
            }
            origTrackingIDs.add(message.getTrackingID());
            if (message.showAsNotification()) {
                notificationTrackingIDs.add(message.getTrackingID());
            }
            boolean wasShown = false;
            if (message.showAsNotification()) {
                wasShown = showNotification(message);
                customNotificationShown = customNotificationShown || wasShown;
            }
            if (wasShown) {
                notificationShownTrackingIDs.add(message.getTrackingID());
            }
        }
        return customNotificationShown;
    }

    private boolean _trackWithFirebase = false;

    private boolean _startedFromNotification = false;

}
