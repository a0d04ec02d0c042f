/*
 * Keeps the last listing of each folder uri in one static map. Both methods lock on the class and
 * copy the list in and out, so callers' later edits never touch the stored copy. A folder that was
 * never listed gives null.
 */
package com.dalnevia.office.onlineDocs;

import android.net.Uri;

import com.dalnevia.office.filesList.IListEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The last listing of each cloud folder, for showing before the server answers again.
 */
public final class EntriesCache {
    private static final Map<Uri, List<IListEntry>> entries = new HashMap<>();

    private EntriesCache() {
    }

    public static synchronized List<IListEntry> getCachedEntries(Uri folder) {
        List<IListEntry> list = entries.get(folder);
        return list == null ? null : new ArrayList<>(list);
    }

    public static synchronized void putCachedEntries(Uri folder, List<IListEntry> list) {
        entries.put(folder, new ArrayList<>(list));
    }
}
