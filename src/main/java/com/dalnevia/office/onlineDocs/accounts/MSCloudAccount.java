package com.dalnevia.office.onlineDocs.accounts;

import android.net.Uri;

import com.dalnevia.office.onlineDocs.AccountType;

/**
 * the suite's own cloud drive, on the cloud server (the signed-in account).
 */
public class MSCloudAccount extends BaseAccount {
    private static final long serialVersionUID = 1L;

    public MSCloudAccount(String name) {
        super(name);
    }

    @Override
    public Uri toUri() {
        return rootUri(AccountType.MsCloud);
    }

    /** The entries of a folder of the drive, from the server. */
    public com.dalnevia.office.filesList.IListEntry[] listEntries(Uri folder) {
        return new com.fenlerel.mscloud.MSCloudClient(this).listEntries(folder);
    }
}
