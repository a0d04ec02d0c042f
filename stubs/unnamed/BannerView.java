package unnamed;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in of the ad mediation SDK (its package name is scrambled in the code that calls it, and
 * the SDK is not part of this build): only the members the adapters call. The InMobi banner's view.
 */
public class BannerView extends FrameLayout {
    public BannerView(Context context) {
        super(context);
    }

    public ViewableAd getViewableAd() {
        return new ViewableAd();
    }
}
