package com.google.android.gms.ads.formats;

/**
 * Stand-in of the Google Mobile Ads SDK (the SDK is not part of this build): only the members the app
 * calls; there is no ad network, so no native ad ever loads.
 */
public final class NativeAdOptions {
    private NativeAdOptions() {
    }

    public static final class Builder {
        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
