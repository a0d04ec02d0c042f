package com.dalnevia.office.onlineDocs;

import android.net.Uri;

import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.office.onlineDocs.accounts.BaseAccount;
import com.dalnevia.office.onlineDocs.accounts.MSCloudAccount;

/**
 * The cloud accounts as the recent files see them: the account a uri belongs to, and whether it
 * is the given user's own (the suite's cloud account of that user).
 */
public final class AccountMethods
    {
    private AccountMethods()
        {
        }

    /** The account an "account://" uri belongs to, or null. */
    public static Object getAccount(Uri uri)
        {
        return FileEntryFactory.getAccountOperations().findAccountImpl(uri);
        }

    /** The account if it is the given user's own cloud account, else null. */
    public static Object findOwnAccount(Object account, String userId)
        {
        if (account instanceof MSCloudAccount && userId != null && userId.equals(((BaseAccount) account).getName()))
            return account;
        return null;
        }
    }
