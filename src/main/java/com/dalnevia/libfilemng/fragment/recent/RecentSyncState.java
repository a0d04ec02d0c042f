package com.dalnevia.libfilemng.fragment.recent;

/**
 * Whether a sync of the recents with the cloud is running.
 */
public final class RecentSyncState {

    public static volatile boolean isSyncing;

    private RecentSyncState() {
    }
}
