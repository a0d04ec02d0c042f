package com.dalnevia.office;

import android.app.Activity;

import com.dalnevia.libfilemng.AlertLaunchDialog;
import com.dalnevia.office.officeCommon.R;

/**
 * Offers the fonts package to users who lack it.
 */
public class FontsPromoDialog extends AlertLaunchDialog {
    private static boolean badgeShown;

    public FontsPromoDialog() {
        super(R.string.fonts_promo_title, R.string.fonts_promo_message);
    }

    @Override
    protected CharSequence getMessage(Activity activity) {
        badgeShown = true;
        return super.getMessage(activity);
    }

    /**
     * The drawer's fonts badge goes once the promo has been seen.
     */
    public static void updateBadge() {
        if (badgeShown)
            badgeShown = false;
    }
}
