/*
 * Builds the bookmarks listing: loadEntries merges the stored bookmarks with, when enabled, ones
 * imported from an older store, filters them by the encryption state, resolves content links and
 * turns each remaining bookmark into a list entry. Local files become BookmarkListEntry objects,
 * and supported network, storage and archive places become BookmarkAccountListEntry objects.
 * Loading also removes from BookmarkManager any bookmark whose file no longer exists or whose
 * scheme is not supported. The skipNonLocal flag, fixed at construction, limits the listing to
 * file bookmarks.
 */
package com.dalnevia.libfilemng.fragment.bookmarks;

import android.net.Uri;

import com.fenlerel.config.app.AppFeatures;
import com.fenlerel.rar.RarUris;
import com.fenlerel.storage.ObjectStore;
import com.dalnevia.archive.zip.ZipUris;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.bookmarks.BookmarkInfo;
import com.dalnevia.libfilemng.bookmarks.BookmarkManager;
import com.dalnevia.libfilemng.cryptography.CryptoSettings;
import com.dalnevia.libfilemng.entry.BookmarkAccountListEntry;
import com.dalnevia.libfilemng.entry.BookmarkListEntry;
import com.dalnevia.libfilemng.filters.DocumentsFilter;
import com.dalnevia.libfilemng.fragment.base.DirListing;
import com.dalnevia.libfilemng.fragment.base.DirLoader;
import com.dalnevia.libfilemng.fragment.base.ListingRequest;
import com.dalnevia.libfilemng.visibility.VisibilityChecker;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.onlineDocs.AccountType;
import com.dalnevia.office.onlineDocs.AccountTypes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BookmarkListing extends DirLoader {

    private static boolean debug;

    public BookmarkListing(boolean skipNonLocal) {
        this.skipNonLocal = skipNonLocal;
    }

    /**
     * When true, every bookmark whose resolved scheme is not file is skipped: it is neither listed
     * nor removed.
     */
    private boolean skipNonLocal;

    @Override
    public DirListing loadEntries(ListingRequest request) {
        long t = System.currentTimeMillis();

        List<IListEntry> entries = new ArrayList();

        List<BookmarkInfo>   list  = BookmarkManager.loadBookmarks(false);
        List<BookmarkInfo> filesList = new ArrayList();


        if (AppFeatures.isOldBookmarksImportEnabled()) {
            Set<String> filter = DocumentsFilter.SUPPORTED_EXTENSIONS;
            // Old bookmarks are kept only if their extension is a supported document type and
            // FileEntryFactory reports the URI accessible; the contains check relies on
            // BookmarkInfo equality to drop duplicates.
            List<BookmarkInfo> oldBookmarks = (ArrayList<BookmarkInfo>) (ArrayList) ObjectStore.read("bookmarks");

            for (BookmarkInfo bmi : oldBookmarks) {
                if (filter.contains(bmi.extension)) {
                    if (FileEntryFactory.isAccessible(bmi.getUri())) {
                        if (! filesList.contains(bmi))
                            filesList.add(bmi);
                    }
                }
            }
        }


        // Imported bookmarks go after the current ones, and one already in list is not added
        // twice.
        for (BookmarkInfo bmi : filesList) {
            if (!list.contains(bmi))
                list.add(bmi);
        }



        boolean cryptoEnabled = CryptoSettings.isEnabled();
        boolean checkOpenable = CryptoSettings.isUnlocked();
        // With encryption on and unlocked, only bookmarks that canOpenBookmark accepts go on; with
        // it on but locked, bookmarks that isValidBookmark accepts are skipped; with it off, every
        // bookmark goes on.
        for (BookmarkInfo bmi : list) {
            // A cancelled load returns null instead of a partial listing.
            if (cancelled)
                return null;
            if (cryptoEnabled) {
                if (checkOpenable) {
                    if (!BookmarkManager.canOpenBookmark(bmi))
                        continue;
                } else if (BookmarkManager.isValidBookmark(bmi))
                    continue;
            }
            Uri uri = bmi.getUri();
            String title = bmi.name;
            long mtime = bmi.timestamp;
            long fsize = bmi.size;
            String scheme = FileEntryFactory.getScheme(uri);

            Uri fileUri = uri;
            // If resolveUri gives nothing and the archive resolver also fails, fileUri stays the
            // content URI and falls into the non-file branch below.
            if ("content".equals(scheme)) {
                Uri resolvedUri = FileEntryFactory.resolveUri(uri, true);
                // Resolving link to real one.
                if (resolvedUri != null)
                    fileUri = resolvedUri;
                else {// Attempting to connect link to archives
                    if (uri.getAuthority().endsWith(".zip")) {
                        resolvedUri = ZipUris.resolve(uri.toString(), null, null, null);
                        if (resolvedUri != null)
                            fileUri = resolvedUri;
                    } else if (uri.getAuthority().endsWith(".rar")) {
                        resolvedUri = RarUris.resolve(uri);
                        if (resolvedUri != null)
                            fileUri = resolvedUri;
                    }
                }
            }
            // Branching uses the scheme of fileUri, the resolved target when there is one.
            scheme = FileEntryFactory.getScheme(fileUri);
            if ("file".equals(scheme)) {
                // A missing file's bookmark is removed by its original URI string, not the
                // resolved one, so the stored key matches. A file that exists but fails the
                // visibility check is only left out of the list.
                File f = new File(fileUri.getPath());
                if (f.exists()) {
                    if (VisibilityChecker.isVisibleFile(f))
                        entries.add(new BookmarkListEntry(f, title));

                } else
                    BookmarkManager.removeBookmark(uri.toString(), false);
            } else {
                // This check comes before the unsupported-scheme test, so with skipNonLocal set no
                // non-file bookmark is removed here.
                if (skipNonLocal)
                    continue;

                // Any scheme outside this set is removed as unsupported (the network places are the
                // ones the recents know: account, ftp, smb, webdav).
                if (!"account".equals(scheme) && !"ftp".equals(scheme) && !"smb".equals(scheme) && !"webdav".equals(scheme) &&
                        !"storage".equals(scheme) && !"zip".equals(scheme) && !"rar".equals(scheme)) {
                    BookmarkManager.removeBookmark(uri.toString(), false);
                } else {
                    if ("account".equals(scheme)) {
                        // Account bookmarks are skipped, but kept in storage, when the account
                        // does not exist, unless the type is always listed or is MsCloud.
                        AccountType accountType = AccountType.get(uri);
                        if (!FileEntryFactory.getAccounts().accountExist(uri) &&
                                !AccountTypes.isAlwaysListed(accountType) &&
                                accountType != AccountType.MsCloud)
                            continue;
                    }
                    // The entry keeps the bookmark's original uri even when fileUri was resolved.
                    // Folders get the folder icon, timestamp 0 and size -1; files carry their
                    // extension, stored timestamp and size.
                    entries.add(bmi.isDirectory ?
                            new BookmarkAccountListEntry(uri, title, null, R.drawable.folder, true, 0L, -1L, bmi.isShared) :
                            new BookmarkAccountListEntry(uri, title, bmi.extension, -1, false, mtime, fsize, bmi.isShared));
                }
            }
        }

        if (debug)
            new StringBuilder().append("BL ").append(System.currentTimeMillis() - t);
        return new DirListing(entries);
    }

    @Override
    protected final Set<Uri> excludedUris() {
        return null;
    }
}
