package com.fenlerel.registration2;

import android.app.Activity;

import com.dalnevia.office.Feature;

/**
 * Billing stand-in: the licence check of paid features. With the licence UNPAID (see
 * PremiumManager) no paid feature may run; the features stay visible.
 */
public final class FeaturesCheck
    {
    public static final Feature AD_FREE = new Feature("AD_FREE");
    public static final Feature BOOKMARKS = new Feature("BOOKMARKS");
    public static final Feature SCAN_TO_WORD = new Feature("SCAN_TO_WORD");
    public static final Feature SCAN_TO_EXCEL = new Feature("SCAN_TO_EXCEL");
    public static final Feature PDF_EXPORT = new Feature("PDF_EXPORT");
    public static final Feature OPEN_DOCS_FORMAT = new Feature("OPEN_DOCS_FORMAT");

    private FeaturesCheck()
        {
        }

    public static boolean canRun(Feature feature)
        {
        return PremiumManager.get().isPremium();
        }

    /** Whether the feature may run now; when not, the user is told it is a paid one. */
    public static boolean run(Activity activity, Feature feature, boolean finishOnCancel)
        {
        if (canRun(feature))
            return true;
        FeaturePrompt.show(activity, finishOnCancel, feature);
        return false;
        }

    /** The Go Premium page that tells of the feature: named after it. */
    public static String getGoPremiumPageName(Activity activity, Feature feature)
        {
        return feature != null ? feature.getFeatureName() : null;
        }

    public static boolean isVisible(Feature feature)
        {
        return true;
        }

    /** The add-ons store screen needs a store: none here. */
    public static boolean canOpenAddOnsActivity()
        {
        return false;
        }
    
    public static final Feature USER_FONTS = new Feature("USER_FONTS");
    public static final Feature FONTS_ADD_ON = new Feature("FONTS_ADD_ON");
    public static final Feature QUICK_SPELL = new Feature("QUICK_SPELL");
    public static final Feature PDF_FILL_FORM = new Feature("PDF_FILL_FORM");
    public static final Feature PDF_ADD_SIGNATURE = new Feature("PDF_ADD_SIGNATURE");
    public static final Feature PDF_SHOW_SIGNATURES = new Feature("PDF_SHOW_SIGNATURES");
}
