package com.dalnevia.libfilemng;

/**
 * Told by the host activity when the license changed while the dialog is open.
 */
public interface DialogListener {

    void onLicenseUpdated();

    /**
     * A host that keeps a list of open dialogs to tell about license changes.
     */
    interface DialogLifecycleListener {
        void addDialogListener(DialogListener listener);

        void removeDialogListener(DialogListener listener);
    }
}
