package com.mb.android.ads;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

/**
 * Ads stand-in: the ad logic's requests and listeners over the ad SDK's stand-in. There is no ad
 * network, so a request loads nothing.
 */
public final class AdLogicImpl {
    private AdLogicImpl() {
    }

    public static AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Passes the ad SDK's calls on to another listener, when one is given.
     */
    public static class ForwardingAdListener extends AdListener {
        private final AdListener forward;

        public ForwardingAdListener(AdListener forward) {
            this.forward = forward;
        }

        @Override
        public void onAdLoaded() {
            if (forward != null)
                forward.onAdLoaded();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            if (forward != null)
                forward.onAdFailedToLoad(errorCode);
        }
    }
}
