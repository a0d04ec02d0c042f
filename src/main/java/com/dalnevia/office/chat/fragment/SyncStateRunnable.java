package com.dalnevia.office.chat.fragment;

/**
 * Shows on the main thread that the contacts sync started or ended: the search runs again.
 */
final class SyncStateRunnable implements Runnable {
    private final ContactSearchFragment fragment;
    private final boolean syncing;

    SyncStateRunnable(ContactSearchFragment fragment, boolean syncing) {
        this.fragment = fragment;
        this.syncing = syncing;
    }

    @Override
    public void run() {
        fragment.setSyncing(syncing);
        if (fragment.isAdded())
            fragment.restartSearch();
    }
}
