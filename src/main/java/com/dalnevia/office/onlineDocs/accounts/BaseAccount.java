package com.dalnevia.office.onlineDocs.accounts;

import android.net.Uri;

import com.dalnevia.office.onlineDocs.AccountType;

import java.io.Serializable;

/**
 * A cloud account (Drive, Dropbox, the suite's own cloud...). Cloud accounts cannot be added in
 * this build; this is the type the screens pass them around as.
 */
public abstract class BaseAccount implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The account's root, an "account://" uri. */
    public abstract Uri toUri();

    /** The kind of account, told by its uri. */
    public AccountType getType() {
        return AccountType.get(toUri());
    }
}
