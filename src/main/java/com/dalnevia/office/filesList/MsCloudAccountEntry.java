package com.dalnevia.office.filesList;

import com.dalnevia.office.onlineDocs.accounts.MSCloudAccount;

/**
 * The signed-in account of the suite's cloud in the accounts list.
 */
public class MsCloudAccountEntry extends AccountEntry {
    public MsCloudAccountEntry(MSCloudAccount account, int icon) {
        super(account, icon);
    }
}
