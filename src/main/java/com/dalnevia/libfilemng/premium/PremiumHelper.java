package com.dalnevia.libfilemng.premium;

import android.app.Activity;

import com.fenlerel.android.AppContext;
import com.dalnevia.office.GoPremium.GoPremium;

/**
 * Premium checks and the upgrade screen for the file screens.
 */
public final class PremiumHelper {

    private PremiumHelper() {
    }

    /** Whether premium features may be used: a paid or trial licence. */
    public static boolean isEnabled() {
        return AppContext.isPremium() || AppContext.isTrial();
    }

    public static void show(Activity activity) {
        GoPremium.start(activity);
    }
}
