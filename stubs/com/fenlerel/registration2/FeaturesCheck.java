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
    public static final Feature CAMERA_PICTURE = new Feature("CAMERA_PICTURE");
    public static final Feature DEFINE_NAMES = new Feature("DEFINE_NAMES");
    public static final Feature EDIT_CHARTS = new Feature("EDIT_CHARTS");
    public static final Feature EXCEL_FORMAT_PAINTER = new Feature("EXCEL_FORMAT_PAINTER");
    public static final Feature EXCEL_PROTECTION = new Feature("EXCEL_PROTECTION");
    public static final Feature INSERT_CONDITIONAL_FORMATTING = new Feature("INSERT_CONDITIONAL_FORMATTING");
    public static final Feature INSERT_FILTER = new Feature("INSERT_FILTER");
    public static final Feature PRINT = new Feature("PRINT");
    public static final Feature SAVE_AS_CSV = new Feature("SAVE_AS_CSV");
    public static final Feature SET_PASSWORD = new Feature("SET_PASSWORD");
    public static final Feature WEB_PICTURE = new Feature("WEB_PICTURE");
}
