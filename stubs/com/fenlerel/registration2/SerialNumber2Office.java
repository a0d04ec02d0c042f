package com.fenlerel.registration2;

/**
 * Billing stand-in: the licence (serial number) store's switches.
 */
public final class SerialNumber2Office
    {
    private SerialNumber2Office()
        {
        }

    /** An unpaid licence may be offered an upgrade in the action bar. */
    public static boolean enableUpgradeOnActionBar()
        {
        return !PremiumManager.get().isPremium();
        }
    
    /** Whether the premium licence includes the feature: there is no premium licence here. */
    public static boolean premiumHasFeature(com.dalnevia.office.Feature feature)
        {
        return PremiumManager.get().isPremium() && FeaturesCheck.canRun(feature);
        }
}
