package com.fenlerel.connect.client.ui;

import com.fenlerel.connect.client.auth.AuthCallback;

/**
 * The sign-in dialog's part that the sign-in handlers see: the account the user picked in it, and
 * the callback of a sign-in started from its picker.
 */
public class LoginDialog {
    private String accountName;

    public static String getAccountName(LoginDialog dialog) {
        return dialog == null ? null : dialog.accountName;
    }

    /** A sign-in started from the dialog's account picker. */
    public abstract static class PickerCallback implements AuthCallback<Boolean> {
        public final LoginDialog dialog;

        protected PickerCallback(LoginDialog dialog) {
            this.dialog = dialog;
        }
    }
}
