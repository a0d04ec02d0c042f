package com.dalnevia.android.ui.dialogs;

import android.app.Dialog;

/**
 * The answers of a MessageDialog's buttons, and the licence changing while it is shown.
 */
public interface DialogButtonListener {

    /**
     * An activity told when its dialogs start and stop showing.
     */
    interface DialogLifecycleListener {
        void onDialogStarted(Dialog dialog);

        void onDialogStopped(Dialog dialog);
    }

    void onPositive();

    void onNegative();

    void onLicenseChanged();
}
