package com.fenlerel.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Contact with the maker's support: an e-mail the user writes in the mail app.
 */
public final class SupportUtils {
    private SupportUtils() {
    }

    public static void contactSupport(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString());
        ActivityUtils.startSafely(activity, intent);
    }
}
