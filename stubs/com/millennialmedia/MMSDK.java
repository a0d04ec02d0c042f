package com.millennialmedia;

import android.app.Application;

/**
 * Stand-in of the Millennial Media SDK (the ad SDK is not part of this build): only the members the app calls; there
 * is no ad network, so nothing loads and nothing is shown.
 */
public final class MMSDK {
    private static boolean initialized;

    private MMSDK() {
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void initialize(Application application) {
        initialized = true;
    }

    public static void setAppInfo(AppInfo info) throws MMException {
    }
}
