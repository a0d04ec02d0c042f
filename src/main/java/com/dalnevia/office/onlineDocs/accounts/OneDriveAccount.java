package com.dalnevia.office.onlineDocs.accounts;

import android.net.Uri;

import com.dalnevia.office.onlineDocs.AccountType;

/**
 * a OneDrive account (its sign-in is refused here).
 */
public class OneDriveAccount extends BaseAccount {
    private static final long serialVersionUID = 1L;

    public OneDriveAccount(String name) {
        super(name);
    }

    @Override
    public Uri toUri() {
        return rootUri(AccountType.SkyDrive);
    }

    /** The signed-in OneDrive account's info; none here. */
    public com.onedrive.sdk.authentication.IAccountInfo getAccountInfo(boolean refresh) {
        return null;
    }

    /** The background sync of the account's files; none here. */
    public com.fenlerel.onedrive.auth.OneDriveSession getSession() {
        return null;
    }

    public void setAuthenticator(com.onedrive.sdk.authentication.IAuthenticator authenticator) {
    }
}
