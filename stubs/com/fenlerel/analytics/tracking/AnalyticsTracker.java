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

    public static boolean isAnalyticsEnabled()
        {
        return false;
        }

    public static void trackEvent(String category, String action, String label)
        {
        }

    public static void refreshConfig()
        {
        }

    public static boolean isCloudHeaderEnabled()
        {
        return false;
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
    }
