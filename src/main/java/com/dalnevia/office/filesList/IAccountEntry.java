package com.dalnevia.office.filesList;

import com.dalnevia.office.onlineDocs.accounts.BaseAccount;

/**
 * The entry of a cloud account in the lists (its root).
 */
public interface IAccountEntry extends IListEntry {
    BaseAccount getAccount();
}
