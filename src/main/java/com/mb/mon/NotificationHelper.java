package com.mb.mon;

import android.support.v4.app.NotificationCompat;

import com.fenlerel.android.AppContext;

/**
 * Builds the app's notifications. They go to the "service_notifications" channel that MSApp
 * creates.
 */
public final class NotificationHelper {

    private static final String CHANNEL_ID = "service_notifications";

    private NotificationHelper() {
    }

    public static NotificationCompat.Builder createBuilder() {
        return new NotificationCompat.Builder(AppContext.get(), CHANNEL_ID);
    }

    public static void setSmallIcon(NotificationCompat.Builder builder, int iconResId) {
        builder.setSmallIcon(iconResId);
    }
}
