/*
 * Keeps this device's Firebase Cloud Messaging topic subscriptions for the promo, usage and
 * crosspromo groups and their test_ variants in step with remote config, and routes incoming push
 * messages by the topic they came from. Topic names combine client type, group, app ID and the
 * whole-hour time zone offset. notificationPrefs remembers each group's current topic, while
 * storagePrefs keeps the last notification per sender as JSON. Refreshes are debounced on the main
 * handler, then run in the background only with an accepted EULA, a connection and push enabled,
 * re-registering the token and calling updateSubscription for every group.
 */
package com.mb.mon;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.mb.login.ILogin;
import com.mb.login.LoginManager2;
import com.fenlerel.android.AppContext;
import com.fenlerel.config.AppConfig;
import com.fenlerel.connect.client.connect.ConnectConfig;
import com.fenlerel.messages.MessageCenter;
import com.fenlerel.prefs.SharedPrefs;
import com.fenlerel.tasks.VoidTask;
import com.fenlerel.util.FileUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.fenlerel.util.net.NetworkUtils;
import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.office.analytics.Analytics;
import com.dalnevia.office.eula.EulaSettings;
import com.dalnevia.office.logging.AppLogger;
import com.dalnevia.office.util.SystemUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("ALL")
public final class PushNotificationManager
{
    /**
     * Holds each group's topic under the group name, the same topic under topic plus token, the
     * last seen language under language, and the test-mode flag under test_.
     */
    public static final SharedPrefs notificationPrefs = SharedPrefs.get("MonetizationPushNotifications");
    /**
     * Maps each sender to the JSON of the last promo or usage notification it delivered; a newer
     * message from the same sender replaces it.
     */
    public static final SharedPrefs storagePrefs = SharedPrefs.get("MonetizationPushNotificationsStorage");

    /**
     * Kept as one static instance so scheduleTopicRefresh can cancel a pending post with
     * removeCallbacks before posting again.
     */
    private static Runnable refreshTask = new Runnable()
    {
        @Override
        public void run()
        {
            PushNotificationManager.startSubscriptionTask();
        }
    };

    /**
     * Reconciles one group: subscribes to the current topic when enabled, unsubscribes otherwise,
     * then sweeps stored topics of the group that differ from the current one.
     */
    private static void updateSubscription(final String group, String token, boolean subscribeEnabled)
    {
        // The key joins topic and token, so a new token or offset gives a key with no stored value
        // and forces a fresh subscribe.
        String newTopic = buildTopic(group, true);
        String storeId = newTopic + token;
        String lastTopic = notificationPrefs.getString(storeId, (String)null);

        AppLogger.log(Log.DEBUG, "MPushNotifications", group + " subscribeEnabled: " + subscribeEnabled);
        // Skips all Firebase calls when this topic is already recorded for this token; the sweep
        // below still runs.
        if (subscribeEnabled && newTopic.equals(lastTopic))
        {
            AppLogger.log(Log.DEBUG, "MPushNotifications", "Already subscribed to topic: " + newTopic);
        }
        else
        {
            // An unsubscribe failure is only logged, and the subscribe step still runs.
            if (lastTopic != null)
            {
                try
                {
                    AppLogger.log(Log.DEBUG, "MPushNotifications", "Unsubscribing to topic: " + lastTopic);
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(lastTopic);
                    notificationPrefs.remove(storeId);
                    notificationPrefs.remove(group);
                }
                catch (Exception e)
                {
                    AppLogger.logError("MPushNotifications", "Could not unsubscribe to " + lastTopic, e);
                }
            }

            if (subscribeEnabled)
            {
                try
                {
                    AppLogger.log(Log.DEBUG, "MPushNotifications", "Subscribing to topic: " + newTopic);
                    FirebaseMessaging.getInstance().subscribeToTopic(newTopic);
                    notificationPrefs.putString(storeId, newTopic);
                    notificationPrefs.putString(group, newTopic);
                }
                catch (Exception e)
                {
                    AppLogger.logError("MPushNotifications", "Could not subscribe to " + newTopic, e);
                }
            }
            else
            {
                // When disabled, the topic under the group name may belong to another token or
                // offset, so it is unsubscribed even if nothing was stored under storeId; a null
                // newTopic then lets the sweep clear every topic of the group.
                String storedTopic = notificationPrefs.getString(group, null);
                if (!TextUtils.isEmpty(storedTopic))
                {
                    AppLogger.log(Log.DEBUG, "MPushNotifications", "Unsubscribing to topic: " + storedTopic);
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(storedTopic);
                }

                notificationPrefs.remove(group);
                newTopic = null;
            }
        }

        Set<Map.Entry<String, ?>> entries = notificationPrefs.getAll().entrySet();
        // The prefix is the topic without its offset, e.g. C.promo.A. for client type C and app A.
        // After a move from offset 2 to 3, the stored entry holding C.promo.A.2 is unsubscribed
        // and removed while C.promo.A.3 stays; test_promo keys start with C.test_promo and are
        // untouched.
        String prefix = buildTopic(group, false);
        for (Map.Entry entry : entries)
        {
            if (((String)entry.getKey()).startsWith(prefix))
            {
                if (newTopic != null && newTopic.equals(entry.getValue()))
                {
                    continue;
                }
                else
                {
                    // Non-string values under a matching key are removed without an unsubscribe
                    // call.
                    if (entry.getValue() instanceof String)
                    {
                        AppLogger.log(Log.DEBUG, "MPushNotifications", "Unsubscribing to topic: " + entry.getValue());
                        FirebaseMessaging.getInstance().unsubscribeFromTopic((String)entry.getValue());
                    }
                    notificationPrefs.remove((String)entry.getKey());
                }
            }
        }
    }

    private static String buildTopic(final String group, boolean withTimeZone)
    {
        String clientType = ConnectConfig.getClientType();
        String appID = LoginManager2.get((Context)null).getAppId();
        // Whole hours by integer division, truncated toward zero: UTC+5:30 gives 5 and UTC-3:30
        // gives -3. It is taken for the current instant, so daylight saving shifts it.
        int timeOffset = Calendar.getInstance().getTimeZone().getOffset(System.currentTimeMillis()) / 3600000;
        return clientType + "." + group + "." + appID + "." + (withTimeZone ? timeOffset : "");
    }

    public static boolean isPromoSubscribed(String token)
    {
        return isSubscribed("promo", token);
    }

    public static boolean isUsageSubscribed(String token)
    {
        return isSubscribed("usage", token);
    }

    /**
     * A group with nothing stored never matches; in test mode the topic stored under test_ plus
     * the group is also accepted.
     */
    private static boolean isSubscribed(String group, String token)
    {
        String storedToken = notificationPrefs.getString(group, null);
        boolean testMode = isTestMode();
        String storedTestToken = (testMode ? notificationPrefs.getString("test_" + group, (String) null): (String) null);
        return topicMatches(storedToken, token) || testMode && topicMatches(storedTestToken, token);
    }

    public static boolean handlePushMessage(RemoteMessage remoteMessage)
    {
        // For topic messages the sender has the form /topics/ followed by the topic name, which
        // topicMatches strips before comparing.
        String senderId = remoteMessage.getFrom();
        // Promo and usage are checked before crosspromo. An empty message ID in this branch makes
        // the method return false, unlike the crosspromo branch.
        if (isSubscribed("promo", senderId) || isSubscribed("usage", senderId))
        {
            Map<String, String> data = remoteMessage.getData();
            String ID = remoteMessage.getMessageId();
            if (!TextUtils.isEmpty(ID))
            {
                // Duplicates are found by message ID among stored notifications; a repeat is
                // logged with its tracking ID and reported as handled without starting the feature
                // again.
                List<PushNotificationData> present = getStoredNotifications();
                // check if this notification was presented
                for (PushNotificationData pushNotificationData : present)
                {
                    if (ID.equals(pushNotificationData.getID()))
                    {
                        Analytics.event("android_notification_duplicate").param("trackingID", pushNotificationData.getData().get("trackingID")).param("message", ID).send();
                        return true;
                    }
                }

                try {
                    // A serialization failure is reported and handling goes on without a stored
                    // copy.
                    PushNotificationData notificationData = new PushNotificationData(ID, senderId, data, remoteMessage.getSentTime());
                    String value = FileUtils.getPrettyMapper().writeValueAsString(notificationData);
                    storagePrefs.putString(senderId, value);
                } catch (Exception e)
                {
                    UiUtils.reportError(e);
                }

                MonetizationFeature task = null;
                try
                {
                    // The feature is looked up by reflection through a static
                    // getInstance(boolean), called with true.
                    Class taskClass = Class.forName("com.dalnevia.office.monetization.j");
                    Method method = taskClass.getMethod("getInstance", boolean.class);
                    task = (MonetizationFeature) method.invoke(null, true);
                }
                catch (Throwable throwable)
                {
                    ThrowableExtension.printStackTrace(throwable);
                }

                task.start(null, null);
                return true;
            }
        }
        else if (PushNotificationManager.isSubscribed("crosspromo", senderId))
        {
            Map<String, String> data = remoteMessage.getData();
            String ID = remoteMessage.getMessageId();
            if (!TextUtils.isEmpty(ID))
            {
                // Crosspromo messages are neither stored nor deduplicated here; they go straight
                // to the message center, and are reported handled even with an empty ID.
                PushNotificationData notificationData = new PushNotificationData(ID, senderId, data, remoteMessage.getSentTime());
                MessageCenter.createInstance().createCustomMessageFromPush(notificationData).start(null, null);
            }
            return true;
        }

        return false;
    }

    public static List<PushNotificationData> getStoredNotifications()
    {
        // Entries that parse but fail isValid are deleted from storage; unparsable values are
        // reported and non-string values skipped, both left in place.
        Set<Map.Entry<String, ?>> prefs = storagePrefs.getAll().entrySet();
        List<PushNotificationData> notifications = new ArrayList<>(prefs.size());
        for (Map.Entry<String, ?> p : prefs)
        {
            PushNotificationData data = null;
            if (p.getValue() instanceof String)
            {
                try
                {
                    data = FileUtils.getPrettyMapper().readValue((String)p.getValue(), PushNotificationData.class);
                }
                catch (Throwable throwable)
                {
                    UiUtils.reportError(throwable);
                }
            }

            if (data != null)
            {
                if (!data.isValid())
                {
                    storagePrefs.remove(p.getKey());
                }
                else
                    notifications.add(data);
            }
        }
        return notifications;
    }

    private static boolean topicMatches(String topic, String newTopic)
    {
        if (topic != null && topic.equals(newTopic))
        {
            return true;
        }
        // Accepts an exact match, or the new value with its 8-character /topics/ prefix removed:
        // stored C.promo.A.2 matches /topics/C.promo.A.2.
        return newTopic != null && newTopic.startsWith("/topics/") && newTopic.substring(8).equals(topic);
    }

    public static boolean languageChanged()
    {
        // With nothing stored yet the first call counts as a change and records the language.
        String oldLanguage = notificationPrefs.getString("language", (String)null);
        String newLanguage = SystemUtils.getLanguage();
        if (!newLanguage.equals(oldLanguage))
        {
            notificationPrefs.putString("language", newLanguage);
            new StringBuilder("Language is changed from ").append(oldLanguage).append(" to ").append(newLanguage)
                    .append(". Topics should be invalidated");
            return true;
        }
        else
            return false;
    }

    public static void scheduleTopicRefresh()
    {
        // Prevent repeated execution during short period of time
        AppContext.handler.removeCallbacks(refreshTask);
        // Removing first makes several calls within a second collapse into one run, one second
        // after the last call.
        AppContext.handler.postDelayed(refreshTask, 1000);
    }

    public static boolean isTestMode()
    {
        return notificationPrefs.getBoolean("test_", false);
    }

    public static void setTestMode(boolean test)
    {
        // The same value does nothing; a change is saved and triggers a debounced resubscribe,
        // which subscribes or drops the test_ groups.
        if (test == isTestMode())
           return;

        SharedPreferences.Editor preferences = notificationPrefs.edit();
        preferences.putBoolean("test_", test);
        preferences.apply();
        scheduleTopicRefresh();
    }

    public static String getSubscribedGroups()
    {
        // Comma-separated groups that currently have a stored topic, in fixed order, e.g.
        // promo,crosspromo, or an empty string.
        StringBuilder builder = new StringBuilder();
        appendGroup(builder, "promo");
        appendGroup(builder, "usage");
        appendGroup(builder, "crosspromo");

        new StringBuilder("getSubscribedGroups: ").append(builder.toString());
        return builder.toString();
    }

    private static void appendGroup(StringBuilder builder, String group)
    {
        if (notificationPrefs.contains(group))
        {
            if (builder.length() > 0)
                builder.append(",");

            builder.append(group);
        }
    }

    private static void appendDetail(StringBuilder builder, String group)
    {
        if (notificationPrefs.contains(group))
        {
            builder.append(group);
            builder.append(": ");
            builder.append(notificationPrefs.getString(group, "not set"));
            builder.append("\n");
        }
    }

    public static String getDebugInfo()
    {
        StringBuilder builder = new StringBuilder("Push Notifications:\n");
        appendDetail(builder, "promo");
        appendDetail(builder, "test_promo");
        appendDetail(builder, "usage");
        appendDetail(builder, "test_usage");
        appendDetail(builder, "crosspromo");
        appendDetail(builder, "test_crosspromo");
        return builder.toString();
    }

    public static boolean isCrossPromoTagEnabled(String tag)
    {
        // A null or empty tag is never enabled; otherwise tag x reads the key
        // enableCrossPromoTagx, defaulting to false.
        if (TextUtils.isEmpty(tag))
            return false;
        else
            return AppConfig.getBoolean("enableCrossPromoTag" + tag, false);
    }

    public static PushNotificationData earlierOf(PushNotificationData pushNotificationData, PushNotificationData pushNotificationData1)
    {
        // Returns the argument with the smaller time delay; on a tie the second argument wins.
        if (pushNotificationData.getTimeDelay() < pushNotificationData1.getTimeDelay())
            return pushNotificationData;
        else
            return pushNotificationData1;
    }

    static void startSubscriptionTask()
    {
        new VoidTask()
        {
            @Override
            protected void doInBackground()
            {
                final ILogin login = LoginManager2.get(AppContext.get());
                // Without an accepted EULA, a connection and push enabled for the login, the task
                // ends and no subscription changes.
                if (EulaSettings.isAccepted() && NetworkUtils.isConnected() && login.isPushEnabled())
                {
                    if (PushNotificationManager.languageChanged())
                    {
                        // Language is changed, some topics should be invalidated
                        login.reload(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Registration and resubscription run in a new background task
                                // started from the reload callback, so they follow the reload.
                                new VoidTask()
                                {
                                    @Override
                                    protected void doInBackground()
                                    {
                                        login.getPushHandler().registerToken(AppContext.get(), PushTokenManager.getToken());
                                        PushNotificationManager.resubscribeAll();
                                    }
                                }.executeOnExecutor(SystemUtils.executor, new Void[0]);
                            }
                        });
                    }
                    else
                    {
                        // Registers the current token with the push handler, then reconciles every
                        // group's topic.
                        login.getPushHandler().registerToken(AppContext.get(), PushTokenManager.getToken());
                        PushNotificationManager.resubscribeAll();
                    }
                }
            }
        }.executeOnExecutor(SystemUtils.executor, new Void[0]);
    }

    static void resubscribeAll()
    {
        String token = PushTokenManager.getToken();
        AppLogger.log(Log.DEBUG, "MPushNotifications", "NotificationToken: " + (TextUtils.isEmpty(token) ? "none" : "present"));

        boolean testMode = PushNotificationManager.isTestMode();

        PushNotificationManager.updateSubscription("promo", token, AppConfig.getBoolean("subscribeForPromoCampaigns", false));
        PushNotificationManager.updateSubscription("usage", token, AppConfig.getBoolean("subscribeForUsageCampaigns", false));
        PushNotificationManager.updateSubscription("crosspromo", token, AppConfig.getBoolean("subscribeForCrossPromoCampaigns", false));
        // Test groups follow the same config flags but only while test mode is on; with it off
        // they get false, which unsubscribes them and clears their stored topics.
        PushNotificationManager.updateSubscription("test_promo", token, testMode && AppConfig.getBoolean("subscribeForPromoCampaigns", false));
        PushNotificationManager.updateSubscription("test_usage", token, testMode && AppConfig.getBoolean("subscribeForUsageCampaigns", false));
        PushNotificationManager.updateSubscription("test_crosspromo", token, testMode && AppConfig.getBoolean("subscribeForCrossPromoCampaigns", false));
    }
}
