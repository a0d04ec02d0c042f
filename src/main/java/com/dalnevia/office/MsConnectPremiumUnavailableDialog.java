package com.dalnevia.office;

import com.dalnevia.libfilemng.AlertLaunchDialog;
import com.dalnevia.office.officeCommon.R;

/**
 * Tells the user once about a change of the license; HomeBrowserActivity.getPendingPremiumDialog
 * picks it.
 */
public class MsConnectPremiumUnavailableDialog extends AlertLaunchDialog {

    public MsConnectPremiumUnavailableDialog() {
        super(R.string.msconnect_premium_unavailable_title, R.string.msconnect_premium_unavailable_message);
    }
}
