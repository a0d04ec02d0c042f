package com.dalnevia.office;

import com.dalnevia.libfilemng.AlertLaunchDialog;
import com.dalnevia.office.officeCommon.R;

/**
 * Tells the user once about a change of the license; HomeBrowserActivity.getPendingPremiumDialog
 * picks it.
 */
public class PremiumTrialActivatedDialog extends AlertLaunchDialog {

    public PremiumTrialActivatedDialog() {
        super(R.string.premium_trial_activated_title, R.string.premium_trial_activated_message);
    }
}
