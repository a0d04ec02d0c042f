package com.fenlerel.onedrive.auth;

import com.dalnevia.office.onlineDocs.accounts.OneDriveAccount;
import com.onedrive.sdk.authentication.MSAAuthenticator;

/**
 * Sign-in stand-in: the OneDrive sign-in of a personal Microsoft account (refused here, as the SDK's
 * sign-in is).
 */
public class PrimaryAuthenticator extends MSAAuthenticator {
    public PrimaryAuthenticator(OneDriveAccount account) {
    }
}
