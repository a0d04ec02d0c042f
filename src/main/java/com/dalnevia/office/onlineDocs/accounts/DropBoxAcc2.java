package com.dalnevia.office.onlineDocs.accounts;

import android.net.Uri;

import com.dalnevia.office.onlineDocs.AccountType;

/**
 * a Dropbox account (its sign-in is refused here).
 */
public class DropBoxAcc2 extends BaseAccount {
    private static final long serialVersionUID = 1L;

    public DropBoxAcc2(String name) {
        super(name);
    }

    @Override
    public Uri toUri() {
        return rootUri(AccountType.DropBox);
    }

    /** The Dropbox path of a uri of this account ("" for its root). */
    public String getPath(Uri uri) {
        java.util.List<String> segments = uri.getPathSegments();
        return segments.size() <= 1 ? "" : "/" + android.text.TextUtils.join("/", segments.subList(1, segments.size()));
    }
}
