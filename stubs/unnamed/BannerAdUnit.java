package unnamed;

/**
 * Stand-in of the ad mediation SDK (its package name is scrambled in the code that calls it, and
 * the SDK is not part of this build): only the members the adapters call. The InMobi banner ad unit: nothing loads, so it has no response and no view.
 */
public class BannerAdUnit extends AdUnitBase {
    public static class AdResponse {
        public boolean needsDeferredDisplay() {
            return false;
        }
    }

    @Override
    public void setListener(Listener listener) {
    }

    @Override
    public void load() {
    }

    public AdResponse getAdResponse() {
        return null;
    }

    public BannerView getBannerView() {
        return null;
    }
}
