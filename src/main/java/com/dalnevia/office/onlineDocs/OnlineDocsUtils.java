package com.dalnevia.office.onlineDocs;

/**
 * Helpers for documents in cloud accounts.
 */
public final class OnlineDocsUtils {

    private OnlineDocsUtils() {
    }

    /**
     * Whether files of the account type can be opened here: those of the maker's cloud (its
     * sign-in is the program's own); the other clouds' accounts cannot be added in this build.
     */
    public static boolean isSupported(AccountType type) {
        return type == AccountType.MsCloud;
    }
}
