package com.mb.login;

import com.dalnevia.office.filesList.IListEntry;

/**
 * Sign-in stand-in: the account state. No sign-in server is available here, so no one is ever
 * signed in.
 */
public interface ILogin
    {
    boolean isLoggedIn();

    boolean needsReauthentication();

    boolean isSyncing();

    String getAccountId();

    String getUserId();

    String getAccountName();

    /** The drawer entry of the signed-in account, or null. */
    IListEntry getAccountEntry();

    /** The client of the account's cloud api, or null when not signed in. */
    com.mb.login.api.ConnectApi getConnectApi();

    void refresh();
    }
