package com.fenlerel.onedrive.auth;

import com.dalnevia.office.onlineDocs.accounts.OneDriveAccount;
import com.onedrive.sdk.authentication.ADALAuthenticator;

/**
 * Sign-in stand-in: the OneDrive sign-in of a work or school account (refused here, as the SDK's
 * sign-in is).
 */
public class SecondaryAuthenticator extends ADALAuthenticator {
    public SecondaryAuthenticator(OneDriveAccount account) {
    }
}
