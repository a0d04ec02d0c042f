package unnamed;

import android.view.View;

/**
 * Stand-in of the ad mediation SDK (its package name is scrambled in the code that calls it, and
 * the SDK is not part of this build): only the members the adapters call. Tracks whether a banner is seen.
 */
public class ViewableAd {
    public void start() {
    }

    public void registerViews(View[] views) {
    }

    public void release() {
    }
}
