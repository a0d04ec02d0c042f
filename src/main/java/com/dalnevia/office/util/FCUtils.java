package com.dalnevia.office.util;

import android.content.Context;

/**
 * Screen and ad settings the file manager's screens share.
 */
public final class FCUtils {
    private FCUtils() {
    }

    /**
     * Whether the screen is wide enough for two panes (600 dp and wider), or always when forced.
     */
    public static boolean isMultipane(Context context, boolean force) {
        return force || context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Banners come from one ad network after another (mediation); not in this build.
     */
    public static boolean isMediationEnabled() {
        return false;
    }
}
