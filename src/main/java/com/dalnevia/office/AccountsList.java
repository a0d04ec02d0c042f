package com.dalnevia.office;

import android.net.Uri;

import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.office.filesList.IAccountEntry;
import com.dalnevia.office.onlineDocs.accounts.BaseAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * The cloud accounts the user has, as the account operations keep them.
 */
public final class AccountsList {
    private AccountsList() {
    }

    /** The account at the uri; null when there is none. */
    public static BaseAccount findAccount(Uri uri) {
        return (BaseAccount) FileEntryFactory.getAccountOperations().findAccountImpl(uri);
    }

    /** The accounts' entries, the signed-in account of the suite's cloud first with includeCloud. */
    public static List<IAccountEntry> getAccountEntries(boolean includeCloud) {
        ArrayList<Object> all = new ArrayList<>();
        FileEntryFactory.getAccountOperations().enumAccountsImpl(all, includeCloud);
        List<IAccountEntry> entries = new ArrayList<>();
        for (Object entry : all)
            if (entry instanceof IAccountEntry)
                entries.add((IAccountEntry) entry);
        return entries;
    }
}
