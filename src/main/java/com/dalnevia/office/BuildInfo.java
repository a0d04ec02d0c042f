package com.dalnevia.office;

import android.content.Context;
import android.widget.Toast;

import com.dalnevia.office.officeCommon.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Features switched on or off for this build. None is switched off, and only the features named
 * in ENABLED are on.
 */
public final class BuildInfo {
    private static final Set<String> DISABLED = Collections.emptySet();
    private static final Set<String> ENABLED = new HashSet<>();

    private BuildInfo() {
    }

    public static boolean isFeatureDisabled(String feature) {
        return DISABLED.contains(feature);
    }

    public static boolean isEnabled(String feature) {
        return ENABLED.contains(feature);
    }

    /**
     * Joining a presentation shown on another device is not part of this build; the user is told
     * so.
     */
    public static void joinPresentation(android.app.Activity activity) {
        showFeatureUnavailable(activity);
    }

    public static void showFeatureUnavailable(Context context) {
        Toast.makeText(context, R.string.feature_not_supported_title, Toast.LENGTH_LONG).show();
    }

    /**
     * Adding cloud accounts is not part of this build; the user is told so.
     */
    public static void openAddCloudAccount(android.support.v4.app.FragmentActivity activity) {
        showFeatureUnavailable(activity);
    }

    /** What was built: the app's package and version, one line. */
    public static String getDescription() {
        Context context = com.fenlerel.android.AppContext.get();
        try {
            return context.getPackageName() + " " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return context.getPackageName();
        }
    }
}
