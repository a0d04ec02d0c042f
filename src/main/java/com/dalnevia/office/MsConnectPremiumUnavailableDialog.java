package com.dalnevia.office;

import android.app.Activity;

import com.dalnevia.libfilemng.AlertLaunchDialog;
import com.dalnevia.office.officeCommon.R;

/**
 * Tells the user once about a change of the license; HomeBrowserActivity.getPendingPremiumDialog
 * picks it.
 */
public class MsConnectPremiumUnavailableDialog extends AlertLaunchDialog {

    @Override
    protected CharSequence getTitle(Activity activity) {
        return activity.getString(R.string.msconnect_premium_unavailable_title);
    }

    @Override
    protected CharSequence getMessage(Activity activity) {
        return activity.getString(R.string.msconnect_premium_unavailable_message);
    }
}
