package com.dalnevia.office.onlineDocs.accounts;

import com.fenlerel.util.ActivityUtils;

/**
 * When the device has no picker of Google accounts, adding the account ends as cancelled.
 */
public class GoogleAuthCallback implements ActivityUtils.NotFoundCallback {
    private final GoogleAccount2 account;

    public GoogleAuthCallback(GoogleAccount2 account) {
        this.account = account;
    }

    @Override
    public void onActivityNotFound() {
        account.finishAddAccount(true);
    }
}
