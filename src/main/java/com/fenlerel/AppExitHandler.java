package com.fenlerel;

import android.util.Log;

/**
 * Told when the app's last editor activity is gone (the user has left the app). Nothing is held
 * open across the editors in this build, so there is nothing to release; the event is logged.
 */
public final class AppExitHandler {
    private AppExitHandler() {
    }

    public static void onAllActivitiesDestroyed() {
        Log.d("AppExitHandler", "all activities destroyed");
    }
}
