package com.dalnevia.office;

import android.app.Activity;

import com.dalnevia.libfilemng.AlertLaunchDialog;
import com.dalnevia.office.officeCommon.R;

/**
 * Offers the fonts package to users who lack it.
 */
public class FontsPromoDialog extends AlertLaunchDialog {
    private static boolean badgeShown;

    @Override
    protected CharSequence getTitle(Activity activity) {
        return activity.getString(R.string.fonts_promo_title);
    }

    @Override
    protected CharSequence getMessage(Activity activity) {
        badgeShown = true;
        return activity.getString(R.string.fonts_promo_message);
    }

    /**
     * The drawer's fonts badge goes once the promo has been seen.
     */
    public static void updateBadge() {
        if (badgeShown)
            badgeShown = false;
    }
}
