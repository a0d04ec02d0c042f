package com.dalnevia.android.ui.dialogs;

import android.content.Context;

/**
 * A dialog that only says to wait while work goes on (it has no buttons).
 */
public class BusyDialog extends MessageDialog {

    public BusyDialog(Context context) {
        super(context, 0, com.dalnevia.office.excel.R.string.please_wait, 0, 0, 0);
    }
}
