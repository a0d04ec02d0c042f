package com.fenlerel.registration;

import android.app.Activity;
import android.widget.Toast;

/**
 * The registration screen for builds that cannot be upgraded in the app store. The store is a
 * stand-in here, so it tells that no upgrade is offered.
 */
public final class RegistrationDialogs {

    private RegistrationDialogs() {
    }

    public static void show(Activity activity, String source, Runnable onDone) {
        Toast.makeText(activity, com.dalnevia.office.officeCommon.R.string.feature_not_supported_title, Toast.LENGTH_LONG).show();
        if (onDone != null)
            onDone.run();
    }
}
