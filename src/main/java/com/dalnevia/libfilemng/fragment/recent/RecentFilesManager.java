package com.dalnevia.libfilemng.fragment.recent;

import com.dalnevia.office.recentFiles.RecentFilesClient;

/**
 * The recent files as the file manager sees them.
 */
public final class RecentFilesManager {
    private RecentFilesManager() {
    }

    /** Drops the recent files that lie in the account (its root uri given as text). */
    public static void removeAccountEntries(String accountUri) {
        for (RecentFilesClient.RecentFileEntry entry : RecentFilesClient.getRecentFiles())
            if (entry.uri.startsWith(accountUri))
                RecentFilesClient.removeRecent(entry.uri);
    }
}
