package com.dalnevia.office;

import android.app.Activity;

import com.dalnevia.libfilemng.AlertLaunchDialog;
import com.dalnevia.office.officeCommon.R;

/**
 * Tells that documents left open when the app stopped can be recovered; they are offered again
 * when opened from the recents.
 */
public class DocumentRecoveryDialog extends AlertLaunchDialog {

    @Override
    protected CharSequence getTitle(Activity activity) {
        return activity.getString(R.string.document_recovery_title);
    }

    @Override
    protected CharSequence getMessage(Activity activity) {
        return activity.getString(R.string.document_recovery_message);
    }
}
