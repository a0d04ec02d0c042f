package unnamed;

/**
 * Stand-in of the ad mediation SDK (its package name is scrambled in the code that calls it, and
 * the SDK is not part of this build): only the members the adapters call. A partner's banner that the mediation loads.
 */
public interface BannerAdProvider {
    void loadPartnerAd();

    boolean hasPartnerAdLoaded();

    boolean hasPartnerAdFailedToLoad();

    void terminatePartnerAd();
}
