package com.dalnevia.office.onlineDocs.accounts;

import android.net.Uri;

import com.dalnevia.office.onlineDocs.AccountType;

import java.io.Serializable;

/**
 * A cloud account (Drive, Dropbox, the suite's own cloud...), named by its user (an e-mail). The
 * other services' sign-in can't be had here, so only the suite's own cloud ever has an account
 * that works: the others refuse every operation.
 */
public abstract class BaseAccount implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;

    protected BaseAccount(String name) {
        this.name = name;
    }

    /** The account's user (an e-mail). */
    public String getName() {
        return name;
    }

    /** The account's root uri, account://TYPE/NAME. */
    protected Uri rootUri(AccountType type) {
        return new Uri.Builder().scheme("account").authority(type.name().toLowerCase(java.util.Locale.ROOT)).appendPath(name).build();
    }

    /** The icon of the account in lists. */
    public int getIcon() {
        return com.dalnevia.libfilemng.R.drawable.ic_osdrive;
    }

    /** Runs the operation with the account's service client; refused: the service can't be had. */
    public <C, R> R execute(boolean interactive, AccountOperation<C, R> operation) {
        throw new UnsupportedOperationException(getType() + ": this service can't be signed in to here");
    }

    public boolean supportsClientGeneratedThumbnails() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BaseAccount && o.getClass() == getClass() && ((BaseAccount) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    /** The account's root, an "account://" uri. */
    public abstract Uri toUri();

    /** The kind of account, told by its uri. */
    public AccountType getType() {
        return AccountType.get(toUri());
    }
}
