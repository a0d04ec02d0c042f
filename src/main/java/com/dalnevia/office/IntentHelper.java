package com.dalnevia.office;

import android.content.Intent;

/**
 * Prepares intents that start an editor, and holds one launch that has to wait (for the home
 * screen to come up first).
 */
public final class IntentHelper {
    private static Intent pendingLaunch;
    private static android.app.Activity pendingFrom;

    private IntentHelper() {
    }

    public static void init() {
        pendingLaunch = null;
        pendingFrom = null;
    }

    /**
     * Marks the intent as started by this app.
     */
    public static void prepareIntent(Intent intent) {
        intent.putExtra("com.dalnevia.office.OfficeIntent.FROM_APP", true);
    }

    public static void setPendingLaunch(android.app.Activity from, Intent intent) {
        pendingFrom = from;
        pendingLaunch = intent;
    }

    /**
     * Starts the launch that waited, once.
     */
    public static void checkPendingLaunch() {
        Intent intent = pendingLaunch;
        android.app.Activity from = pendingFrom;
        pendingLaunch = null;
        pendingFrom = null;
        if (intent != null && from != null && !from.isFinishing())
            from.startActivity(intent);
    }
}
