package com.dalnevia.office;

import com.dalnevia.libfilemng.AlertLaunchDialog;
import com.dalnevia.office.officeCommon.R;

/**
 * Tells that documents left open when the app stopped can be recovered; they are offered again
 * when opened from the recents.
 */
public class DocumentRecoveryDialog extends AlertLaunchDialog {

    public DocumentRecoveryDialog() {
        super(R.string.document_recovery_title, R.string.document_recovery_message);
    }
}
