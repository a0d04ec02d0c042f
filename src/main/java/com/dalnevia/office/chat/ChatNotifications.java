package com.dalnevia.office.chat;

import android.app.NotificationManager;
import android.content.Context;

import com.fenlerel.android.AppContext;

/**
 * The notifications of chat messages.
 */
final class ChatNotifications {

    private ChatNotifications() {
    }

    /** The notification with this id goes (the user dismissed it). */
    static void removeNotification(int notificationId) {
        NotificationManager manager = (NotificationManager) AppContext.get().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(notificationId);
        }
    }
}
