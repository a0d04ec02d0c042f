package com.fenlerel.config;

/**
 * What this product build is: its level (4 is the pro level), whether it is a premium build, and
 * the URLs of companion apps. No companion app URL, promo or operator (KDDI) configuration is
 * set for this build.
 */
public final class ProductConfig {

    private ProductConfig() {
    }

    public static Object getKddiConfig() {
        return null;
    }

    public static String getFileCommanderUrl() {
        return null;
    }

    public static String getScanAppUrl() {
        return null;
    }

    public static int getProductLevel() {
        return 1;
    }

    public static Object getPromoConfig() {
        return null;
    }

    public static boolean isPremiumBuild() {
        return false;
    }

    public static boolean showsOsAdvertise() {
        return false;
    }
}
