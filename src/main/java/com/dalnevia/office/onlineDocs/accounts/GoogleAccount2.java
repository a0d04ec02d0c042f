package com.dalnevia.office.onlineDocs.accounts;

import android.net.Uri;

import com.dalnevia.office.onlineDocs.AccountType;

/**
 * a Google Drive account (its sign-in is refused here).
 */
public class GoogleAccount2 extends BaseAccount {
    private static final long serialVersionUID = 1L;

    public GoogleAccount2(String name) {
        super(name);
    }

    @Override
    public Uri toUri() {
        return rootUri(AccountType.Google);
    }
}
