package com.dalnevia.office.onlineDocs.accounts;

import android.net.Uri;

import com.dalnevia.office.onlineDocs.AccountType;

/**
 * an Amazon Drive account (its sign-in is refused here).
 */
public class AmazonDriveAccount extends BaseAccount {
    private static final long serialVersionUID = 1L;

    public AmazonDriveAccount(String name) {
        super(name);
    }

    @Override
    public Uri toUri() {
        return rootUri(AccountType.Amazon);
    }
}
