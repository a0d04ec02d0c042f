package com.dalnevia.office;

import android.support.v4.app.NotificationManagerCompat;

import com.fenlerel.android.AppContext;

/**
 * Whether the app may bring a notification to the user's front now: its notifications must not be
 * turned off in the system settings.
 */
public final class ForegroundChecker {

    private ForegroundChecker() {
    }

    public static boolean check() {
        return NotificationManagerCompat.from(AppContext.get()).areNotificationsEnabled();
    }
}
