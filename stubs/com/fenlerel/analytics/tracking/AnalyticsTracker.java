package com.fenlerel.analytics.tracking;

/**
 * Analytics stand-in: event tracking and the switches that came with the tracker's config. Nothing
 * is sent; the switches answer their defaults (analytics off, cloud parts off, the standard terms
 * text).
 */
public final class AnalyticsTracker
    {
    private AnalyticsTracker()
        {
        }

    public static boolean isEnabled()
        {
        return false;
        }

    /** No tracker to switch on or off. */
    public static void setEnabled(boolean enabled)
        {
        }

    public static void initialize()
        {
        }

    /** The tracker in use: none. */
    public static Object getTracker()
        {
        return null;
        }

    /** Starts a tracking session: no tracker, nothing starts. */
    public static void start()
        {
        }

    /** Feature config: the agitation bar may show. */
    public static boolean isAgitationBarEnabled()
        {
        return true;
        }

    /** Feature config: days a closed promotion stays hidden. */
    public static float getAgitationBarHideDays()
        {
        return 1f;
        }

    /** Feature config: premium is offered (to unpaid users; callers check the licence). */
    public static boolean shouldOfferPremium()
        {
        return true;
        }

    public static boolean isAnalyticsEnabled()
        {
        return false;
        }

    /** Whether usage tracking (and with it the message center's counter and checks) is on: off. */
    public static boolean isTrackingEnabled()
        {
        return false;
        }

    /** Debug logging of the notification features: off. */
    public static boolean isNotificationDebugEnabled()
        {
        return false;
        }

    public static void trackEvent(String category, String action, String label)
        {
        }

    public static void refreshConfig()
        {
        }

    /** The drawer shows the signed-in account at its top (where the user signs out). */
    public static boolean isCloudHeaderEnabled()
        {
        return true;
        }

    public static boolean isCloudRecentsEnabled()
        {
        return false;
        }

    public static boolean isMessageCenterEnabled()
        {
        return false;
        }

    /** The name of the string resource with the terms text. */
    public static String getTermsTextResourceName()
        {
        return "terms_conds_text";
        }
    
    /** Feature config: the help item shows only where the help pages have an address; none here. */
    public static boolean isHelpEnabled()
        {
        return com.dalnevia.office.HelpUrls.getUrl("ExcelEditor.html") != null;
        }

    /** Whether looking words up in a dictionary app is offered: it is (the program hands words to one). */
    public static boolean isDictionaryLookupEnabled()
        {
        return true;
        }

    /** Whether the downloadable fonts are switched off remotely: they are not. */
    public static boolean isFontsDisabled()
        {
        return false;
        }

    /** The store link of the fonts pack: none configured. */
    public static String getFontsPackMarketLink()
        {
        return null;
        }

    public static boolean isFontsPromoEnabled()
        {
        return false;
        }

    public static boolean isFontsPromoForced()
        {
        return false;
        }
}
