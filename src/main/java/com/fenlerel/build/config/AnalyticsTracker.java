package com.fenlerel.build.config;

/**
 * What this build is: the plain edition of the app, from no particular store or partner, with no
 * ad or analytics ids, and links that open freely.
 */
public final class AnalyticsTracker {
    private AnalyticsTracker() {
    }

    public static boolean hasRestrictedLinks() {
        return false;
    }

    public static boolean hasCustomEula() {
        return false;
    }

    /**
     * The edition's name shown under the version; the plain build has none.
     */
    public static String getEdition() {
        return null;
    }

    public static boolean showAboutInfo() {
        return true;
    }

    /**
     * Premium is offered (the About screen tells the licence state).
     */
    public static boolean offerPremium() {
        return true;
    }

    public static String getChannel() {
        return "default";
    }

    public static String getOverlay() {
        return null;
    }

    public static String getAdMobId() {
        return null;
    }

    public static String getAdMobFacebookId() {
        return null;
    }

    public static String getAdMobFullScreenId() {
        return null;
    }

    public static String getBuildFlags() {
        return "";
    }

    public static String getAppHashStrings() {
        return "";
    }
}
