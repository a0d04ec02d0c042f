package com.mb.mon;

import android.app.Notification;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

import com.fenlerel.android.AppContext;

/**
 * Builds the app's promotional notifications (custom messages, engagement) on the
 * "push_notifications" channel that the application creates.
 */
public final class NotificationUtils {

    public static final String CHANNEL_ID = "push_notifications";

    /** Receives a notification once it is built (possibly after a picture has loaded). */
    public interface NotificationCallback {
        void onNotification(Notification notification);
    }

    private NotificationUtils() {
    }

    public static NotificationCompat.Builder createNotificationBuilder() {
        return new NotificationCompat.Builder(AppContext.get(), CHANNEL_ID);
    }

    /** Sets title, text (expandable) and small icon, and builds. */
    public static Notification buildNotification(NotificationCompat.Builder builder, CharSequence title, CharSequence text, int smallIcon) {
        builder.setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(smallIcon)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        return builder.build();
    }

    /** As above, expanding to the picture. */
    public static Notification buildNotification(NotificationCompat.Builder builder, CharSequence title, CharSequence text, int smallIcon, Bitmap picture) {
        builder.setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(smallIcon)
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture).setSummaryText(text));
        return builder.build();
    }

    /** The common settings of promotional notifications: default sound and lights, shown on the lock screen. */
    public static void configureBuilder(NotificationCompat.Builder builder) {
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    }

    /**
     * The activity a notification opens: the launcher, which shows the splash, or straight the
     * home screen.
     */
    public static Class getLaunchActivityClass(boolean showSplash) {
        String name = showSplash ? "com.dalnevia.window.EulaActivity" : "com.dalnevia.office.files.HomeBrowserActivity";
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
