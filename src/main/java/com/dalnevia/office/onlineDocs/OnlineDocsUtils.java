package com.dalnevia.office.onlineDocs;

/**
 * Helpers for documents in cloud accounts.
 */
public final class OnlineDocsUtils {

    private OnlineDocsUtils() {
    }

    /**
     * Whether files of the account type can be opened here. Cloud accounts cannot be added in this
     * build (no sign-in), so none can.
     */
    public static boolean isSupported(AccountType type) {
        return false;
    }
}
