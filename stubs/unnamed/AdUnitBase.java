package unnamed;

import com.inmobi.ads.InMobiAdRequestStatus;

import java.util.Map;

/**
 * Stand-in of the ad mediation SDK (its package name is scrambled in the code that calls it, and
 * the SDK is not part of this build): only the members the adapters call. An InMobi ad unit; its listener's methods do nothing unless overridden.
 */
public abstract class AdUnitBase {
    public static class Listener {
        public void onAdLoadSucceeded() {
        }

        public void onAdLoadFailed(AdUnitBase adUnit, InMobiAdRequestStatus status) {
        }

        public void onAdShowFailed() {
        }

        public void onAdWillShow() {
        }

        public void onAdDisplayed() {
        }

        public void onAdDismissed() {
        }

        public void onAdInteraction(Map<Object, Object> params) {
        }

        public void onUserLeftApplication() {
        }

        public void onAdRewardActionCompleted(Map<Object, Object> rewards) {
        }

        public void onAdImpressed() {
        }

        public boolean isRewardedAd() {
            return false;
        }

        public void onAdRenderFailed() {
        }

        public void onAdFetchFailed() {
        }
    }

    public abstract void setListener(Listener listener);

    public abstract void load();
}
