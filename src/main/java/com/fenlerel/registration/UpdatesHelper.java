package com.fenlerel.registration;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.fenlerel.util.ActivityUtils;

/**
 * The app's updates come from its store: "updates" opens the app's store page.
 */
public final class UpdatesHelper {
    private UpdatesHelper() {
    }

    public static void showUpdates(Activity activity) {
        ActivityUtils.startSafely(activity, new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName())));
    }
}
