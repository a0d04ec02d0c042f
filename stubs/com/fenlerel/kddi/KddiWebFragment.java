package com.fenlerel.kddi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dalnevia.office.eula.EulaSettings;
import com.fenlerel.util.ActivityUtils;

/**
 * Carrier-build stand-in: the carrier's own pages of the terms of use and the privacy policy.
 * This is not the carrier's build, so the app's own pages open.
 */
public final class KddiWebFragment {
    private KddiWebFragment() {
    }

    public static void showTermsOfUse(Activity activity) {
        ActivityUtils.startSafely(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(EulaSettings.termsUrl)));
    }

    public static void showPrivacyPolicy(Activity activity) {
        ActivityUtils.startSafely(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(EulaSettings.privacyUrl)));
    }
}
