package com.millennialmedia;

import android.view.ViewGroup;

/**
 * Stand-in of the Millennial Media SDK (the ad SDK is not part of this build): only the members the app calls; there
 * is no ad network, so nothing loads and nothing is shown.
 */
public class InlineAd {
    public enum AdSize {
        BANNER, FULL_BANNER, LARGE_BANNER, LEADERBOARD, MEDIUM_RECTANGLE, SMART_BANNER
    }

    public static class InlineErrorStatus {
        public String getDescription() {
            return "no ad";
        }
    }

    public interface InlineListener {
        void onRequestSucceeded(InlineAd ad);

        void onRequestFailed(InlineAd ad, InlineErrorStatus status);

        void onClicked(InlineAd ad);

        void onResize(InlineAd ad, int width, int height);

        void onResized(InlineAd ad, int width, int height, boolean toOriginalSize);

        void onExpanded(InlineAd ad);

        void onCollapsed(InlineAd ad);

        void onAdLeftApplication(InlineAd ad);
    }

    public interface InlineAbortListener {
        void onAborted(InlineAd ad);

        void onAbortFailed(InlineAd ad);
    }

    public static class InlineAdMetadata {
        public InlineAdMetadata setAdSize(AdSize size) {
            return this;
        }

        public InlineAdMetadata setSupportedOrientations(String orientations) {
            return this;
        }
    }

    private InlineAd() {
    }

    public static InlineAd createInstance(String placementId, ViewGroup container) throws MMException {
        return new InlineAd();
    }

    public void setListener(InlineListener listener) {
    }

    public void setRefreshInterval(int interval) {
    }

    public void request(InlineAdMetadata metadata) {
    }

    public void abort(InlineAbortListener listener) {
    }
}
