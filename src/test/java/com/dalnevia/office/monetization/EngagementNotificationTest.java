/*
 * The shadows replace the remote config and the server request, so the feature runs with a two-day
 * inactive period and gets one message back. startAfterIdle writes the last-shown timestamp into
 * shared preferences, starts the feature with two runnables that record which path was taken, and
 * idles the main looper until one of them runs. The tests then compare the path and look up the
 * notification under id -600 through the shadow NotificationManager.
 */
package com.dalnevia.office.monetization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.fenlerel.android.AppContext;
import com.fenlerel.apps.MsAppsClient;
import com.fenlerel.config.RemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The engagement notification: once the app has not been opened for the configured number of
 * days, one server message is posted as a notification; before that, none.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EngagementNotificationTest.Config2Days.class, EngagementNotificationTest.OneMessageServer.class},
        instrumentedPackages = {"com.fenlerel.config", "com.fenlerel.apps"})
public class EngagementNotificationTest
{
    // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** The remote config turns the feature on with an inactive period of 2 days. */
    @Implements(RemoteConfig.class)
    public static class Config2Days
    {
        @Implementation
        protected static boolean getBoolean(String key, boolean defValue)
        {
            // Returns true for the feature switch and the caller's default for any other key.
            return "engagement_notification_enabled".equals(key) || defValue;
        }

        @Implementation
        protected static float getFloat(String key, float defValue)
        {
            return "engagement_notification_inactive_period".equals(key) ? 2f : defValue;
        }
    }

    /** The server answers with one message. */
    @Implements(MsAppsClient.Request.class)
    public static class OneMessageServer
    {
        @Implementation
        @SuppressWarnings({"unchecked", "rawtypes"})
        protected void executeAsync(final MsAppsClient.Listener listener)
        {
            MsAppsClient.CustomMsgItem text = new MsAppsClient.CustomMsgItem();
            text.setLang("en");
            text.setTitle("We miss you");
            text.setContent("Your documents are waiting");
            final MsAppsClient.CustomMsg message = new MsAppsClient.CustomMsg();
            message.setId("m1");
            message.getItems().put("en", text);
            // The answer is posted to the app handler rather than delivered inline, so the
            // listener runs only when the test idles the main looper; the Result gets null as its
            // second argument.
            AppContext.handler.post(() -> listener.onValue(new MsAppsClient.Result<>(message, null)));
        }
    }

    /** Starts the feature with the app last opened that long ago; answers the runnable it posted. */
    private static String startAfterIdle(long idle) throws InterruptedException
    {
        RuntimeEnvironment.getApplication().getSharedPreferences("engagement_notification", Context.MODE_PRIVATE).edit()
                .putLong("engagement_notification_last_shown_timestamp", System.currentTimeMillis() - idle).commit();
        // An array lets the lambdas, which can only capture effectively final locals, record the
        // path taken.
        final String[] posted = new String[1];
        EngagementNotification.createInstance().start(() -> posted[0] = "none", () -> posted[0] = "shown");
        // Waits at most 250 rounds of 20 ms, about five seconds, stopping as soon as either
        // runnable has run.
        for (int i = 0; i < 250 && posted[0] == null; i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return posted[0];
    }

    private static NotificationManager notifications()
    {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void notifiesOnceTheInactivePeriodHasPassed() throws InterruptedException
    {
        assertEquals("shown", startAfterIdle(3 * DAY));
        Notification notification = shadowOf(notifications()).getNotification(-600);
        assertEquals("We miss you", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your documents are waiting", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(notification.contentIntent != null);
    }

    @Test
    public void staysQuietWithinThePeriod() throws InterruptedException
    {
        // One day is less than the configured two, so the none runnable is expected and no
        // notification is posted.
        assertEquals("none", startAfterIdle(DAY));
        assertNull(shadowOf(notifications()).getNotification(-600));
        assertEquals(0, shadowOf(notifications()).size());
    }
}
