package com.dalnevia.office.fonts;

import com.fenlerel.registration2.FeaturesCheck;

/**
 * Which fonts the license lets the editors use: the fonts bundled with the app always, the
 * user's own fonts only with the USER_FONTS feature.
 */
public final class FontsBizLogic {

    private FontsBizLogic() {
    }

    public static boolean isUserFontsEnabled() {
        return FeaturesCheck.canRun(FeaturesCheck.USER_FONTS);
    }

    public static boolean isBuiltInFontsEnabled() {
        return true;
    }
}
