package com.dalnevia.office;

import com.dalnevia.libfilemng.AlertLaunchDialog;
import com.dalnevia.office.officeCommon.R;

/**
 * Tells the user once about a change of the license; HomeBrowserActivity.getPendingPremiumDialog
 * picks it.
 */
public class PremiumExpiredDialog extends AlertLaunchDialog {

    public PremiumExpiredDialog() {
        super(R.string.premium_expired_title, R.string.premium_expired_message);
    }
}
