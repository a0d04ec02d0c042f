package com.fenlerel.kddi;

import android.app.Activity;

/**
 * Set-up for one operator's builds; ProductConfig has no operator configuration, so it is never
 * needed here.
 */
public final class KddiSupport {

    private KddiSupport() {
    }

    public static void init(Activity activity) {
    }
}
