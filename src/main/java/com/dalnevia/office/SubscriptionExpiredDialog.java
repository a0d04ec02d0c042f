package com.dalnevia.office;

import com.dalnevia.libfilemng.AlertLaunchDialog;
import com.dalnevia.office.officeCommon.R;

/**
 * Tells the user once about a change of the license; HomeBrowserActivity.getPendingPremiumDialog
 * picks it.
 */
public class SubscriptionExpiredDialog extends AlertLaunchDialog {

    public SubscriptionExpiredDialog() {
        super(R.string.subscription_expired_title, R.string.subscription_expired_message);
    }
}
