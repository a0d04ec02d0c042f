package com.dalnevia.office;

import android.content.Intent;

/**
 * Prepares intents that start an editor. No launch waits for the home screen here: init and
 * checkPendingLaunch have nothing to do.
 */
public final class IntentHelper {

    private IntentHelper() {
    }

    public static void init() {
    }

    /**
     * Marks the intent as started by this app.
     */
    public static void prepareIntent(Intent intent) {
        intent.putExtra("com.dalnevia.office.OfficeIntent.FROM_APP", true);
    }

    public static void checkPendingLaunch() {
    }
}
