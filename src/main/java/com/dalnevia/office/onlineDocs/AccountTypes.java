package com.dalnevia.office.onlineDocs;

/**
 * Facts about the kinds of cloud account.
 */
public final class AccountTypes {

    private AccountTypes() {
    }

    /**
     * Whether entries of the type are listed even when no such account is set up. Every type here
     * needs its account.
     */
    public static boolean isAlwaysListed(AccountType type) {
        return false;
    }
}
