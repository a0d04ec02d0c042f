package com.dalnevia.office;

import com.dalnevia.office.onlineDocs.accounts.BaseAccount;

/**
 * An account offered for cloud printing, with its icon.
 */
public class AccountEntry2 {
    public BaseAccount account;
    public int icon;
}
