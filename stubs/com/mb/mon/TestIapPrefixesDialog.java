package com.mb.mon;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

/**
 * Billing stand-in: the dialog that sets the test prefixes of in-app purchase ids. There is no
 * store here, so it only says so.
 */
public final class TestIapPrefixesDialog extends AlertDialog {
    public TestIapPrefixesDialog(Activity activity) {
        super(activity);
        setMessage("In-app purchases are not available.");
    }
}
