package com.dalnevia.office.onlineDocs.accounts;

import android.net.Uri;

import com.dalnevia.office.onlineDocs.AccountType;

/**
 * a Box account (its sign-in is refused here).
 */
public class BoxAccount extends BaseAccount {
    private static final long serialVersionUID = 1L;

    public BoxAccount(String name) {
        super(name);
    }

    @Override
    public Uri toUri() {
        return rootUri(AccountType.BoxNet);
    }

    /** Signs the account in to Box on the screen; Box's sign-in can't be had here. */
    public void authenticate(android.app.Activity activity) {
        refuseSignIn(activity);
    }

    /** Forgets the Box session; there is none here. */
    public void logout() {
    }
}
