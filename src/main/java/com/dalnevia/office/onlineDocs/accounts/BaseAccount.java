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

    /**
     * Ends a sign-in screen of the service: its sign-in can't be had here, so the user is told and
     * the screen closes with nothing signed in.
     */
    protected void refuseSignIn(android.app.Activity authActivity) {
        if (authActivity == null)
            return;
        android.widget.Toast.makeText(authActivity, authActivity.getString(com.dalnevia.office.accountMethods.R.string.cloud_sign_in_refused, getType()), android.widget.Toast.LENGTH_LONG).show();
        authActivity.setResult(android.app.Activity.RESULT_CANCELED);
        authActivity.finish();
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

    /** Whether the library may search the account's files; accounts that can override this. */
    public boolean isSearchSupported() {
        return false;
    }

    /** Whether a search may walk the account's folders on the server; as isSearchSupported. */
    public boolean isRecursiveSearchSupported() {
        return false;
    }

    /**
     * The account's files of the extensions, read once for the library's counts; null when the
     * account can't be searched.
     */
    public java.util.List<com.dalnevia.office.filesList.IListEntry> initSearchCache(Object state, java.util.Set<String> extensions) throws java.io.IOException {
        return null;
    }

    /** The account's files of one kind; null when the account can't be searched. An I/O error ends the search. */
    public java.util.List<com.dalnevia.office.filesList.IListEntry> searchByType(java.util.Set<String> extensions, java.util.Set<String> plausible) throws java.io.IOException {
        return null;
    }

    /**
     * One page of the files under the folder whose names hold the query, searched on the server
     * from pageToken (null: the first page); null when the account can't be searched.
     */
    public SearchResultPage searchRecursiveByName(Uri folder, String query, Object pageToken) throws java.io.IOException {
        return null;
    }
}
