/*
 * Builds the recent files listing. Bookmarked entries come first, each rewrapped with the `from`
 * value of a matching local recent record. After them come local recent records and, when cloud
 * recents are enabled, cloud records not already known locally. Recent entries whose normalized
 * URI matches a bookmark are dropped, and shared information is applied before everything is
 * returned as one DirListing. buildEntries turns records into list entries by URI scheme, skips
 * hidden names, and deletes records whose local file is missing or whose scheme is not recognized.
 */
package com.dalnevia.office.fragment.recentfiles;

import android.net.Uri;
import android.text.TextUtils;

import com.fenlerel.analytics.tracking.AnalyticsTracker;
import com.fenlerel.storage.CloudListStore;
import com.fenlerel.util.FileUtils;
import com.fenlerel.util.UriUtils;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.libfilemng.filters.DocumentsFilter;
import com.dalnevia.libfilemng.fragment.base.DirListing;
import com.dalnevia.libfilemng.fragment.base.ListingRequest;
import com.dalnevia.libfilemng.fragment.bookmarks.BookmarkListing;
import com.dalnevia.libfilemng.visibility.VisibilityChecker;
import com.dalnevia.office.CollaborationSettings;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.onlineDocs.AccountType;
import com.dalnevia.office.onlineDocs.OnlineDocsUtils;
import com.dalnevia.office.recentFiles.RecentFileInfoOnCloud;
import com.dalnevia.office.recentFiles.RecentFilesClient;
import com.dalnevia.office.recentFiles.RecentFilesSync;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class RecentFilesListLoader extends BookmarkListing {
    /**
     * Reloaded on every loadEntries call. Used to find each bookmark's `from` value and to drop
     * cloud records already present locally.
     */
    private ArrayList<RecentFilesClient.RecentFileEntry> recentFiles;

    public RecentFilesListLoader() {
        super(false);
    }

    @Override
    public final DirListing loadEntries(final ListingRequest listingRequest) {
        System.currentTimeMillis();
        this.recentFiles = RecentFilesSync.getRecentFiles(true);
        final ArrayList<IListEntry> result = new ArrayList<IListEntry>();
        final DirListing listing = super.loadEntries(listingRequest);
        List<IListEntry> favorites;
        if (listing != null) {
            favorites = listing.entries;
            for (final IListEntry listEntry : favorites) {
                // A record built from the URI alone serves as the lookup key. contains and indexOf
                // match it through the record type's equals.
                final RecentFilesClient.RecentFileEntry recentFileEntry = new RecentFilesClient.RecentFileEntry(listEntry.getUriString());
                String filePath;
                if (this.recentFiles.contains(recentFileEntry)) {
                    // The `from` value of the matching local recent record. It stays null when
                    // there is no match.
                    filePath = this.recentFiles.get(this.recentFiles.indexOf(recentFileEntry)).from;
                }
                else {
                    filePath = null;
                }
                result.add(new FavoriteListEntry(listEntry.getUriString(), listEntry.getName(), listEntry.getExtension(), listEntry.getIcon(), listEntry.isDirectory(), listEntry.getTimestamp(), listEntry.getFileSize(), filePath, listEntry.isShared()));
            }
        }
        else {
            // With no bookmark listing, `favorites` is null and removeDuplicates leaves the recent
            // list unchanged.
            favorites = null;
        }
        final List<IListEntry> recentList = new ArrayList<IListEntry>();
        recentList.addAll(Arrays.asList(recentEntries(this.recentFiles)));
        if (AnalyticsTracker.isCloudRecentsEnabled()) {
            final List<RecentFileInfoOnCloud> cloudFiles = CloudListStore.getList("recents");
            final ArrayList<RecentFilesClient.RecentFileEntry> cloudEntries = new ArrayList<RecentFilesClient.RecentFileEntry>();
            for (final RecentFileInfoOnCloud recentFileInfoOnCloud : cloudFiles) {
                final String extensionNoDot = FileUtils.getExtensionNoDot(recentFileInfoOnCloud.getName());
                // A cloud record is kept only if its extension is a supported document extension,
                // its URI is a supported cloud URI, and the extension taken from its name is not
                // "FC", ignoring case.
                if (DocumentsFilter.SUPPORTED_EXTENSIONS.contains(recentFileInfoOnCloud.getExt()) && FileEntryFactory.isSupportedCloudUri(Uri.parse(recentFileInfoOnCloud.getUri())) && !"FC".equalsIgnoreCase(extensionNoDot)) {
                    final RecentFilesClient.RecentFileEntry recentFileEntry2 = new RecentFilesClient.RecentFileEntry(recentFileInfoOnCloud.getName(), recentFileInfoOnCloud.getUri(), recentFileInfoOnCloud.getExt(), recentFileInfoOnCloud.getTimestamp(), recentFileInfoOnCloud.getFilesize(), recentFileInfoOnCloud.isShared());
                    // Skip cloud entries that are already known locally
                    if (this.recentFiles.contains(recentFileEntry2)) {
                        continue;
                    }
                    cloudEntries.add(recentFileEntry2);
                }
            }
            // Cloud records are appended after the local ones and go through the same buildEntries
            // filtering.
            recentList.addAll(Arrays.asList(recentEntries(cloudEntries)));
        }
        // Bookmarked files are removed from the recent part, so each file appears only once, in
        // the bookmark section.
        removeDuplicates(recentList, favorites);
        CollaborationSettings.applySharedInfo(recentList, favorites, true);
        CollaborationSettings.applySharedInfo(recentList, recentList, false);
        // The final order is bookmarks first, then local recents, then cloud recents.
        result.addAll(recentList);
        return new DirListing(result);
    }

    private static void removeDuplicates(final List<IListEntry> entries, final List<IListEntry> favorites) {
        // Does nothing when `favorites` is null or empty, or when there are no entries.
        if (favorites != null && favorites.size() > 0 && entries.size() > 0) {
            final HashSet<Object> set = new HashSet<Object>(favorites.size());
            final Iterator<IListEntry> iterator = favorites.iterator();
            while (iterator.hasNext()) {
                // URIs are compared as strings after UriUtils.normalize, so both sides go through
                // the same normalization.
                set.add(UriUtils.normalize(iterator.next().getUri()).toString());
            }
            for (int i = 0; i < entries.size(); ++i) {
                if (set.contains(UriUtils.normalize(entries.get(i).getUri()).toString())) {
                    // After a removal the index steps back, because the next element has shifted
                    // into slot i. For example, with [A, B] both bookmarked, A is removed at i=0,
                    // i goes back to 0, and B is then checked.
                    entries.remove(i);
                    --i;
                }
            }
        }
    }

    private static IListEntry[] recentEntries(final ArrayList<RecentFilesClient.RecentFileEntry> list) {
        return buildEntries(false, list);
    }

    /**
     * Converts recent records into list entries, in list order. A null list gives an empty array.
     * Besides building entries, this has a side effect: it deletes recent records for missing
     * local files and for unrecognized schemes.
     */
    public static IListEntry[] buildEntries(final boolean showAll, final ArrayList<RecentFilesClient.RecentFileEntry> list) {
        final ArrayList<IListEntry> entries = new ArrayList<IListEntry>();
        if (list != null) {
            for (int size = list.size(), i = 0; i < size; ++i) {
                final RecentFilesClient.RecentFileEntry recentFileEntry = list.get(i);
                final String uri = recentFileEntry.uri;
                final Uri parsedUri = Uri.parse(uri);
                final String scheme = FileEntryFactory.getScheme(parsedUri);
                final String name = recentFileEntry.name;
                String ext = recentFileEntry.ext;
                final long timestamp = recentFileEntry.timestamp;
                final long filesize = recentFileEntry.filesize;
                final boolean isShared = recentFileEntry.isShared;
                if (!"file".equals(scheme)) {
                    if ("content".equals(scheme)) {
                        // A missing extension is derived from the file name.
                        if (TextUtils.isEmpty((CharSequence)ext)) {
                            ext = FileUtils.getExtensionNoDot(name);
                        }
                        // Names that VisibilityChecker rejects are skipped, but their record is
                        // kept.
                        if (VisibilityChecker.isNameVisible(name, false)) {
                            entries.add((IListEntry)new RecentContentFileListEntry(uri, name, ext, timestamp, filesize, recentFileEntry.from, isShared));
                        }
                    }
                    else {
                        if (TextUtils.isEmpty((CharSequence)ext)) {
                            ext = FileUtils.getExtensionNoDot(name);
                        }
                        if (!VisibilityChecker.isNameVisible(name, false)) {
                            continue;
                        }
                        if ("account".equals(scheme)) {
                            final AccountType accountType = AccountType.get(parsedUri);
                            // An account record is listed if its account exists, or access to it
                            // exists, or online docs supports its account type. Otherwise it is
                            // skipped without deleting the record.
                            if (!FileEntryFactory.getAccounts().accountExist(parsedUri) && !FileEntryFactory.hasAccountAccess(parsedUri) && !OnlineDocsUtils.isSupported(accountType)) {
                                continue;
                            }
                            entries.add((IListEntry)new RecentAccountFileListEntry(uri, name, ext, timestamp, filesize, recentFileEntry.from, isShared));
                        } else if ("ftp".equals(scheme) || "smb".equals(scheme) || "storage".equals(scheme) || "zip".equals(scheme) || "rar".equals(scheme)) {
                            entries.add((IListEntry)new RecentContentFileListEntry(uri, name, ext, timestamp, filesize, recentFileEntry.from, isShared));
                        } else {
                            // Any other scheme is not listed, and its record is deleted from
                            // recents.
                            RecentFilesClient.removeRecent(uri);
                        }
                    }
                }
                else {
                    // For file URIs the entry is built from the local path. A file that no longer
                    // exists has its record deleted, and a hidden file name is skipped.
                    final File file = new File(Uri.parse(uri).getPath());
                    if (file.exists()) {
                        if (VisibilityChecker.isNameVisible(file.getName(), false)) {
                            entries.add((IListEntry)new RecentFileListEntry(file, recentFileEntry.from, timestamp, ext));
                        }
                    }
                    else {
                        RecentFilesClient.removeRecent(uri);
                    }
                }
            }
        }
        return entries.toArray(new IListEntry[entries.size()]);
    }
}
