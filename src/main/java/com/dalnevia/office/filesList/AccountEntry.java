/*
 * Shows a cloud account as a folder row in a file list; its name and uri are read from the account
 * on each call, and the icon is fixed when the entry is made.
 */
package com.dalnevia.office.filesList;

import android.net.Uri;

import com.dalnevia.libfilemng.entry.BaseEntry;
import com.dalnevia.office.onlineDocs.accounts.BaseAccount;

/**
 * A cloud account in the accounts list: a folder, the account's root.
 */
public class AccountEntry extends BaseEntry {
    public final BaseAccount account;
    /**
     * Icon value passed in by the caller; getIcon returns it unchanged.
     */
    private final int icon;

    public AccountEntry(BaseAccount account, int icon) {
        this.account = account;
        this.icon = icon;
    }

    @Override
    public String getName() {
        return account.getName();
    }

    @Override
    public Uri getUri() {
        return account.toUri();
    }

    @Override
    public boolean isDirectory() {
        return true;
    }

    @Override
    public int getIcon() {
        return icon;
    }
}
