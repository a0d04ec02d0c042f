package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;
import android.net.Uri;

/**
 * Stand-in of the Google Mobile Ads SDK (the SDK is not part of this build): only the members the app
 * calls; there is no ad network, so no native ad ever loads.
 */
public abstract class NativeAd {
    public abstract static class Image {
        public abstract Drawable getDrawable();

        public abstract Uri getUri();
    }

    public abstract void destroy();
}
