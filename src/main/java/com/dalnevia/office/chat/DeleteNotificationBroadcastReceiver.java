/*
 * Receives the broadcast sent when a chat notification is dismissed and removes that notification
 * through ChatNotifications; createDeleteIntent builds the matching broadcast.
 */
package com.dalnevia.office.chat;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DeleteNotificationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_DELETE_NOTIFICATION.equals(action)) {
                final int notificationId = intent.getIntExtra("notification_id", 0);
                // 0 is the getIntExtra default, so it means no id was sent.
                if(notificationId != 0) {
                    ChatNotifications.removeNotification(notificationId);
                }
            }
        }
    }

    static final String ACTION_DELETE_NOTIFICATION = "com.dalnevia.office.chat.DELETE_NOTIFICATION";

    public static PendingIntent createDeleteIntent(Context context, int notificationId) {
        Intent intent = new Intent(context, DeleteNotificationBroadcastReceiver.class);
        intent.setAction(ACTION_DELETE_NOTIFICATION);
        intent.putExtra("notification_id", notificationId);
        // The notification id also serves as the request code, so each notification gets its own
        // PendingIntent, and FLAG_CANCEL_CURRENT replaces an earlier one with the same id.
        return PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
