package com.google.android.gms.ads.formats;

import java.util.List;

/**
 * Stand-in of the Google Mobile Ads SDK (the SDK is not part of this build): only the members the app
 * calls; there is no ad network, so no native ad ever loads.
 */
public abstract class NativeAppInstallAd extends NativeAd {
    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }

    public abstract CharSequence getHeadline();

    public abstract CharSequence getBody();

    public abstract CharSequence getCallToAction();

    public abstract CharSequence getPrice();

    public abstract Double getStarRating();

    public abstract NativeAd.Image getIcon();

    public abstract List<NativeAd.Image> getImages();
}
