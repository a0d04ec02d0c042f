package com.fenlerel.android;

import android.app.Activity;

/**
 * Finishing an activity together with its task.
 */
public final class KitkatTaskRemovalActivity {

    private KitkatTaskRemovalActivity() {
    }

    /**
     * Finishes the activity and removes its task from the recents; false when that is not done
     * (the activity is already finishing), so the caller finishes it plainly.
     */
    public static boolean finishActivityAndRemoveTask(Activity activity) {
        if (activity == null || activity.isFinishing())
            return false;
        activity.finishAndRemoveTask();
        return true;
    }
}
