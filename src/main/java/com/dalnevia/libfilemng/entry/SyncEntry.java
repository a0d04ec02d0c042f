package com.dalnevia.libfilemng.entry;

/**
 * The sync state of the cloud drive; its broadcast tells that a sync ran.
 */
public final class SyncEntry {

    private SyncEntry() {
    }

    public static String getSyncAction() {
        return "com.fenlerel.sync.SYNC_STATE_CHANGED";
    }
}
