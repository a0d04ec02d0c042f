package com.dalnevia.office.onlineDocs;

import android.net.Uri;

/**
 * Sign-in stand-in: the cloud accounts of the signed-in user. No one signs in here, so no uri
 * belongs to an account and no account is the user's own.
 */
public final class AccountMethods
    {
    private AccountMethods()
        {
        }

    /** The account an "account://" uri belongs to; none here. */
    public static Object getAccount(Uri uri)
        {
        return null;
        }

    /** The account if it is the given user's own; none here. */
    public static Object findOwnAccount(Object account, String userId)
        {
        return null;
        }
    }
