package com.dalnevia.libfilemng.fragment.chooser;

import com.dalnevia.office.onlineDocs.accounts.BaseAccount;

/**
 * Opens a newly added account in the chooser, once the activity may change its fragments.
 */
final class AccountSelectedOp implements Runnable {
    private final DirectoryChooserFragment chooser;
    private final BaseAccount account;

    AccountSelectedOp(DirectoryChooserFragment chooser, BaseAccount account) {
        this.chooser = chooser;
        this.account = account;
    }

    @Override
    public void run() {
        if (chooser.isAdded())
            chooser.openDirectory(account.toUri(), null, null);
    }
}
