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

    /** The sign-in screen working for the account now; not kept with the account. */
    private transient android.app.Activity authActivity;

    public void setAuthActivity(android.app.Activity activity) {
        authActivity = activity;
    }

    /** The OneDrive client's config; none here (the service can't be had). */
    public com.onedrive.sdk.core.IClientConfig getClientConfig(boolean refresh) {
        return null;
    }

    /** The account's own settings (the SDK keeps its tokens there). */
    public android.content.SharedPreferences getSharedPrefs(String name) {
        return com.fenlerel.android.AppContext.get().getSharedPreferences("onedrive_" + (name != null ? name : getName()), android.content.Context.MODE_PRIVATE);
    }

    /** Signs the account in again on the screen; refused here. */
    public void login(android.app.Activity activity, boolean interactive) {
        authActivity = null;
        refuseSignIn(activity);
    }

    /** Ends a sign-in: with no account info (always, here) it is refused. */
    public void finishLogin(com.onedrive.sdk.core.IClientConfig config, com.onedrive.sdk.authentication.IAccountInfo info) {
        android.app.Activity activity = authActivity;
        authActivity = null;
        refuseSignIn(activity);
    }

    /** The answer of the interactive sign-in: it ends the login. */
    public static class LoginCallback implements com.onedrive.sdk.concurrency.ICallback<com.onedrive.sdk.authentication.IAccountInfo> {
        private final OneDriveAccount account;
        private final com.onedrive.sdk.core.IClientConfig config;

        public LoginCallback(OneDriveAccount account, com.onedrive.sdk.core.IClientConfig config) {
            this.account = account;
            this.config = config;
        }

        @Override
        public void success(com.onedrive.sdk.authentication.IAccountInfo info) {
            account.finishLogin(config, info);
        }

        @Override
        public void failure(com.onedrive.sdk.core.ClientException error) {
            account.finishLogin(config, null);
        }
    }
}
