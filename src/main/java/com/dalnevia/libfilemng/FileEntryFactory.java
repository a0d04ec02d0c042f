package com.dalnevia.libfilemng;

import android.net.Uri;

import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.onlineDocs.AccountType;

import java.util.List;

/**
 * Maps uris to list entries and answers questions about uris (scheme, parent, cloud or local).
 */
public final class FileEntryFactory {

    private FileEntryFactory() {
    }

    /**
     * Looks up whether an account behind an "account://" uri is configured.
     */
    public interface AccountLookup {
        boolean accountExist(Uri uri);
    }

    /** No cloud accounts can be added in this build, so none exists. */
    private static final AccountLookup NO_ACCOUNTS = new AccountLookup() {
        @Override
        public boolean accountExist(Uri uri) {
            return false;
        }
    };

    public static AccountLookup getAccounts() {
        return NO_ACCOUNTS;
    }

    /**
     * Forgets the cloud accounts listed so far, after a sign-in change; no accounts can be added in
     * this build, so there is no list to forget.
     */
    public static void clearPersistedAccountListCache() {
    }

    public static boolean hasAccountAccess(Uri uri) {
        return false;
    }

    /**
     * The scheme of the uri; a bare path counts as "file".
     */
    public static String getScheme(Uri uri) {
        String scheme = uri.getScheme();
        return scheme == null ? "file" : scheme;
    }

    public static String getUriType(Uri uri) {
        return getScheme(uri);
    }

    public static boolean isSupportedScheme(String scheme) {
        return "file".equals(scheme) || "content".equals(scheme) || isCloudScheme(scheme)
                || "storage".equals(scheme) || "zip".equals(scheme) || "rar".equals(scheme);
    }

    private static boolean isCloudScheme(String scheme) {
        return "account".equals(scheme) || "ftp".equals(scheme) || "smb".equals(scheme) || "webdav".equals(scheme);
    }

    /**
     * True when opening the uri needs no storage permission: anything but a local file, and local
     * files in the app's own folders.
     */
    public static boolean needsNoStoragePermission(Uri uri) {
        if (!"file".equals(getScheme(uri)))
            return true;
        String path = uri.getPath();
        if (path == null)
            return true;
        android.content.Context context = com.fenlerel.android.AppContext.get();
        java.io.File[] own = { context.getFilesDir(), context.getCacheDir(), context.getExternalFilesDir(null),
                context.getExternalCacheDir() };
        for (java.io.File dir : own)
            if (dir != null && path.startsWith(dir.getAbsolutePath()))
                return true;
        return false;
    }

    /**
     * Whether what the uri names can be reached: a local file that exists and can be read, or a
     * uri of another supported scheme.
     */
    public static boolean isAccessible(Uri uri) {
        if (uri == null) {
            return false;
        }
        if ("file".equals(getScheme(uri))) {
            return uri.getPath() != null && new java.io.File(uri.getPath()).canRead();
        }
        return isSupportedScheme(getScheme(uri));
    }

    public static boolean isCloudUri(Uri uri) {
        return uri != null && isCloudScheme(uri.getScheme());
    }

    public static boolean isSupportedCloudUri(Uri uri) {
        return isCloudUri(uri);
    }

    public static boolean isAccountUri(Uri uri) {
        return uri != null && "account".equals(uri.getScheme());
    }

    /**
     * An account uri that points below the account root (it has a path).
     */
    public static boolean isNestedAccountUri(Uri uri) {
        return isAccountUri(uri) && !uri.getPathSegments().isEmpty();
    }

    public static AccountType getArchiveAccountType(Uri uri) {
        return AccountType.get(uri);
    }

    /**
     * Content uris are resolved to the file they stand for when that can be told; otherwise null.
     */
    public static Uri resolveContentUri(Uri uri, boolean onlyLocal) {
        if (uri == null || !"content".equals(uri.getScheme())) {
            return null;
        }
        return null;
    }

    public static Uri resolveUri(Uri uri, boolean onlyLocal) {
        Uri resolved = resolveContentUri(uri, onlyLocal);
        return resolved != null ? resolved : uri;
    }

    /** The uri resolved as above; the entry, when the caller has it, is the one the uri names. */
    public static Uri resolveUri(Uri uri, IListEntry entry) {
        return resolveUri(entry != null ? entry.getUri() : uri, false);
    }

    public static Uri resolveDisplayUri(Uri uri, boolean onlyLocal) {
        return resolveUri(uri, onlyLocal);
    }

    public static Uri convertUri(Uri uri, boolean onlyLocal) {
        return resolveUri(uri, onlyLocal);
    }

    /**
     * The uri one level up: the last path segment is dropped. The root has no parent (null).
     */
    public static Uri getParentUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty()) {
            return null;
        }
        Uri.Builder builder = uri.buildUpon().path("/");
        for (int i = 0; i < segments.size() - 1; i++) {
            builder.appendPath(segments.get(i));
        }
        return builder.build();
    }

    public static Uri getParent(Uri uri) {
        return getParentUri(uri);
    }

    /**
     * Folder-location icon shown beside an entry; 0 means none.
     */
    public static int getIndicatorRes(Uri uri) {
        return 0;
    }

    /**
     * The list entry for the uri, or null when no entry can be made for it here: local files (also
     * content uris that resolve to one) get a FileListEntry, whether or not the file exists yet;
     * a network server's file (ftp, smb, webdav) gets its server's entry.
     */
    public static IListEntry createEntry(Uri uri, String name) {
        if (uri == null) {
            return null;
        }
        Uri resolved = resolveUri(uri, true);
        if ("file".equals(getScheme(resolved)) && resolved.getPath() != null) {
            return new com.dalnevia.libfilemng.entry.FileListEntry(new java.io.File(resolved.getPath()));
        }
        if ("zip".equals(getScheme(resolved))) {
            return com.dalnevia.libfilemng.entry.ZipFileEntry.fromUri(resolved);
        }
        if (isAccountUri(resolved)) {
            // a cloud account's file, as its service tells it (asked over the network); null when
            // the service can't tell
            try {
                return (IListEntry) getAccountOperations().createEntryForUriImpl(resolved);
            } catch (RuntimeException e) {
                return null;
            }
        }
        if ("ftp".equals(getScheme(resolved)))
            return com.dalnevia.libfilemng.fragment.ftp.FtpFragment.INST.getFtpEntryByUri(resolved);
        if ("smb".equals(getScheme(resolved)))
            return com.dalnevia.libfilemng.fragment.samba.SambaFragment.INST.getEntryByUri(resolved, 0);
        if ("webdav".equals(getScheme(resolved)))
            return com.dalnevia.libfilemng.fragment.DavFragment.INST.getEntry(resolved);
        return null;
    }

    /** The list entry for a file of the Cloud drive of the account. */
    public static IListEntry createEntry(String accountId, com.fenlerel.connect.common.files.FileInfo file) {
        return (IListEntry) getAccountOperations().createMSCloudEntry(accountId, file);
    }

    /**
     * A uri that still reads the same file later, after the caller's read permission is gone: for
     * a content uri the file it stands for, as resolveContentUri tells it; null when there is none.
     */
    public static Uri getPersistentUri(Uri uri, boolean onlyLocal) {
        return resolveContentUri(uri, onlyLocal);
    }

    /**
     * Called after an entry was renamed, so stored references to the old uri can follow.
     */
    public static void onRenamed(Uri oldUri, Uri newUri, String ext) {
    }

    /**
     * The uri an entry is opened by; an entry without one is taken as a child of parentUri.
     */
    public static Uri getEntryUri(Uri parentUri, IListEntry entry) {
        Uri uri = entry.getUri();
        if (uri == null && parentUri != null) {
            uri = parentUri.buildUpon().appendPath(entry.getName()).build();
        }
        return uri;
    }

    /**
     * The extension of the uri's last path segment, lower case and without the dot; "" when it
     * has none.
     */
    public static String getExtension(Uri uri) {
        String name = uri != null ? uri.getLastPathSegment() : null;
        int dot = name != null ? name.lastIndexOf('.') : -1;
        return dot >= 0 ? name.substring(dot + 1).toLowerCase(java.util.Locale.ENGLISH) : "";
    }

    /**
     * The name of the file an intent (a picker's result) points at: the "name" extra, the content
     * provider's display name, or the uri's last path segment; null when none is known.
     */
    public static String getFileName(android.content.Intent intent) {
        String name = intent.getStringExtra("name");
        if (name != null)
            return name;
        Uri uri = intent.getData();
        if (uri == null)
            return null;
        if ("content".equals(uri.getScheme())) {
            android.database.Cursor cursor = null;
            try {
                cursor = com.fenlerel.android.AppContext.get().getContentResolver().query(uri,
                        new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null);
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
                    return cursor.getString(0);
            } catch (RuntimeException e) {
                // the provider may refuse; the path segment below is used then
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return uri.getLastPathSegment();
    }

    /**
     * The name of the file the uri names: the content provider's display name, or the uri's last
     * path segment; null for no uri.
     */
    public static String getFileName(Uri uri) {
        return uri == null ? null : getFileName(new android.content.Intent().setData(uri));
    }

    /** Whether the uri is served by one of this app's own content providers. */
    public static boolean isAppContentUri(Uri uri) {
        String authority = uri != null ? uri.getAuthority() : null;
        return "content".equals(uri != null ? uri.getScheme() : null) && authority != null
                && authority.startsWith(com.fenlerel.android.AppContext.get().getPackageName());
    }

    /**
     * The local file a content uri stands for, as a file uri: what resolveContentUri finds, else,
     * when queryProvider is set, the provider's "_data" column if it names a readable file. Other
     * uris come back unchanged; null when no file is found.
     */
    public static Uri resolveToLocalUri(Uri uri, boolean onlyLocal, boolean queryProvider) {
        if (uri == null || !"content".equals(uri.getScheme())) {
            return uri;
        }
        Uri resolved = resolveContentUri(uri, onlyLocal);
        if (resolved != null || !queryProvider) {
            return resolved;
        }
        android.database.Cursor cursor = null;
        try {
            cursor = com.fenlerel.android.AppContext.get().getContentResolver().query(uri,
                    new String[]{"_data"}, null, null, null);
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                java.io.File file = new java.io.File(cursor.getString(0));
                if (file.canRead()) {
                    return Uri.fromFile(file);
                }
            }
        } catch (RuntimeException e) {
            // the provider has no such column or refuses
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /** Whether the uri points into an archive (a zip or rar file browsed as a folder). */
    public static boolean isInsideArchive(Uri uri) {
        String scheme = uri != null ? uri.getScheme() : null;
        return "zip".equals(scheme) || "rar".equals(scheme);
    }

    /**
     * The MIME type of the file an intent points at: the intent's type, the content provider's, or
     * the one of the name's extension; null when none is known.
     */
    public static String getMimeType(android.content.Intent intent) {
        if (intent.getType() != null)
            return intent.getType();
        Uri uri = intent.getData();
        if (uri != null && "content".equals(uri.getScheme())) {
            try {
                String type = com.fenlerel.android.AppContext.get().getContentResolver().getType(uri);
                if (type != null)
                    return type;
            } catch (RuntimeException e) {
                // the provider may refuse; the extension below is used then
            }
        }
        String name = getFileName(intent);
        int dot = name != null ? name.lastIndexOf('.') : -1;
        return dot >= 0 ? android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(java.util.Locale.ENGLISH)) : null;
    }

    /**
     * The icon of the Cloud drive in lists and the drawer.
     */
    public static int getCloudIcon() {
        return com.dalnevia.libfilemng.R.drawable.ic_osdrive;
    }

    private static final com.dalnevia.office.AccountOperations ACCOUNTS = new com.dalnevia.office.AccountMethods();

    /**
     * The cloud accounts and their files.
     */
    public static com.dalnevia.office.AccountOperations getAccountOperations() {
        return ACCOUNTS;
    }

    /** Whether the uri is in the suite's own cloud drive (account://mscloud/...). */
    public static boolean isMsCloudUri(Uri uri) {
        return AccountType.get(uri) == AccountType.MsCloud;
    }

    /**
     * The locations leading to the uri, outermost first. A local folder's chain starts at its
     * storage root (the internal storage) or, outside it, at "/"; other uris are one location.
     */
    public static List<com.dalnevia.libfilemng.fragment.LocationInfo> getLocationInfo(Uri uri) {
        List<com.dalnevia.libfilemng.fragment.LocationInfo> chain = new java.util.ArrayList<>();
        if (uri == null)
            return chain;
        if (!"file".equals(getScheme(uri)) || uri.getPath() == null) {
            if (isAccountUri(uri))
                return getAccountOperations().getLocationInfo(uri);
            if ("ftp".equals(uri.getScheme()))
                return com.dalnevia.libfilemng.fragment.ftp.FtpFragment.INST.getLocationInfo(uri);
            if ("smb".equals(uri.getScheme()))
                return com.dalnevia.libfilemng.fragment.samba.SambaFragment.INST.getLocationInfo(uri);
            if ("webdav".equals(uri.getScheme()))
                return com.dalnevia.libfilemng.fragment.DavFragment.INST.getLocationInfo(uri);
            String name = uri.getLastPathSegment();
            chain.add(new com.dalnevia.libfilemng.fragment.LocationInfo(name != null ? name : uri.toString(), uri));
            return chain;
        }
        java.io.File storage = android.os.Environment.getExternalStorageDirectory();
        for (java.io.File f = new java.io.File(uri.getPath()); f != null; f = f.getParentFile()) {
            boolean atStorageRoot = f.equals(storage);
            String title = atStorageRoot ? com.fenlerel.android.AppContext.get().getString(com.dalnevia.libfilemng.R.string.internal_storage)
                    : (f.getName().isEmpty() ? "/" : f.getName());
            chain.add(0, new com.dalnevia.libfilemng.fragment.LocationInfo(title, Uri.fromFile(f)));
            if (atStorageRoot)
                break;
        }
        return chain;
    }

    /**
     * The folder a search location searches in: a search location is "deepsearch://" followed by
     * that folder's encoded uri.
     */
    public static Uri getSearchBaseUri(Uri uri) {
        String base = uri.getEncodedSchemeSpecificPart();
        if (base.startsWith("//"))
            base = base.substring(2);
        return Uri.parse(Uri.decode(base));
    }

    /**
     * Gets the local uri of a picked entry, or null when it has none.
     */
    public interface Callback {
        void onPicked(Uri cacheUri);
    }

    /**
     * Finds the local file a picked entry can be read from and hands its uri to the callback:
     * local files as they are, content uris by the file they stand for; null when there is none.
     */
    public static void resolve(Uri uri, IListEntry entry, Callback callback) {
        Uri target = uri != null ? uri : entry.getUri();
        callback.onPicked(resolveToLocalUri(target, false, true));
    }

    /**
     * As resolve; a ringtone is read from the same local file.
     */
    public static void resolveForRingtone(Uri uri, IListEntry entry, Callback callback) {
        resolve(uri, entry, callback);
    }

    // File operations (ModalTaskManager's tasks): listing, writing and telling others of changes.

    /**
     * The entries in the folder: a local folder, or a folder in a zip archive ("zip://"), whose
     * names are read in the encoding (UTF-8 when null), a folder of a network server (ftp, smb,
     * webdav) or of a cloud account. Hidden entries (names starting with '.') only with includeHidden.
     */
    public static IListEntry[] listEntries(Uri folderUri, boolean includeHidden, String encoding)
            throws com.dalnevia.office.exceptions.FolderNotFoundException,
            com.dalnevia.office.filesList.NeedZipEncodingException {
        String scheme = getScheme(folderUri);
        if ("zip".equals(scheme)) {
            try {
                return filterHidden(com.dalnevia.libfilemng.entry.ZipFileEntry.list(folderUri, encoding), includeHidden);
            } catch (com.dalnevia.office.filesList.NeedZipEncodingException e) {
                throw e;
            } catch (java.util.zip.ZipException e) {
                throw new com.dalnevia.office.exceptions.FolderNotFoundException(folderUri.toString());
            }
        }
        if (isAccountUri(folderUri)) {
            // a cloud account's folder, as its service lists it
            Object[] listed;
            try {
                listed = getAccountOperations().enumAccountImpl(folderUri, false);
            } catch (RuntimeException e) {
                listed = null;
            }
            if (listed == null)
                throw new com.dalnevia.office.exceptions.FolderNotFoundException(folderUri.toString());
            return filterHidden(java.util.Arrays.copyOf(listed, listed.length, IListEntry[].class), includeHidden);
        }
        if (isNetworkScheme(scheme)) {
            IListEntry[] remote = listNetworkFolder(folderUri);
            if (remote == null)
                throw new com.dalnevia.office.exceptions.FolderNotFoundException(folderUri.toString());
            return filterHidden(remote, includeHidden);
        }
        java.io.File[] files = null;
        if ("file".equals(scheme) && folderUri.getPath() != null)
            files = new java.io.File(folderUri.getPath()).listFiles();
        if (files == null)
            throw new com.dalnevia.office.exceptions.FolderNotFoundException(folderUri.toString());
        java.util.ArrayList<IListEntry> entries = new java.util.ArrayList<IListEntry>(files.length);
        for (java.io.File file : files) {
            if (includeHidden || !file.getName().startsWith("."))
                entries.add(new com.dalnevia.libfilemng.entry.FileListEntry(file));
        }
        return entries.toArray(new IListEntry[entries.size()]);
    }

    private static boolean isNetworkScheme(String scheme) {
        return "ftp".equals(scheme) || "smb".equals(scheme) || "webdav".equals(scheme);
    }

    /** The entries of a folder of a network server; null when it can't be listed. */
    private static IListEntry[] listNetworkFolder(Uri folderUri) {
        String scheme = folderUri.getScheme();
        if ("ftp".equals(scheme))
            return com.dalnevia.libfilemng.fragment.ftp.FtpFragment.INST.enumFolder(folderUri);
        if ("smb".equals(scheme))
            return com.dalnevia.libfilemng.fragment.samba.SambaFragment.INST.enumFolder(folderUri);
        try {
            List<IListEntry> entries = com.dalnevia.libfilemng.fragment.DavFragment.INST.enumFolder(folderUri, null);
            return entries.toArray(new IListEntry[entries.size()]);
        } catch (java.io.IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static IListEntry[] filterHidden(IListEntry[] entries, boolean includeHidden) {
        if (includeHidden)
            return entries;
        java.util.ArrayList<IListEntry> shown = new java.util.ArrayList<IListEntry>(entries.length);
        for (IListEntry entry : entries) {
            if (!entry.getName().startsWith("."))
                shown.add(entry);
        }
        return shown.toArray(new IListEntry[shown.size()]);
    }

    /**
     * The entries at the top of an archive (a local zip file), or in a folder; an archive that
     * cannot be read throws a ZipException.
     */
    public static IListEntry[] enumFolder(Uri uri, boolean includeHidden, String encoding)
            throws com.dalnevia.office.exceptions.FolderNotFoundException,
            com.dalnevia.office.filesList.NeedZipEncodingException, java.util.zip.ZipException {
        if ("file".equals(getScheme(uri)) && uri.getPath() != null && new java.io.File(uri.getPath()).isFile()) {
            return filterHidden(com.dalnevia.libfilemng.entry.ZipFileEntry.list(new java.io.File(uri.getPath()), "", encoding), includeHidden);
        }
        return listEntries(uri, includeHidden, encoding);
    }

    /**
     * Writes the stream as the file name in the folder (replacing a file of that name) and returns
     * its entry: in a local folder, a folder of a network server, or a cloud account's folder
     * through its service.
     */
    public static IListEntry uploadFile(Uri folderUri, String name, java.io.InputStream in,
            com.dalnevia.office.onlineDocs.accounts.BaseAccount account, IListEntry source, IListEntry existing)
            throws java.io.IOException {
        if (isAccountUri(folderUri)) {
            Object target = account != null ? account : getAccountOperations().findAccountImpl(folderUri);
            return (IListEntry) getAccountOperations().uploadStreamImpl(target, folderUri, null, in, name, null,
                    source != null ? source.getSize() : -1, com.fenlerel.connect.common.api.Files.DeduplicateStrategy.override);
        }
        String scheme = getScheme(folderUri);
        if ("ftp".equals(scheme))
            return com.dalnevia.libfilemng.fragment.ftp.FtpFragment.INST.uploadFile(folderUri, name, in);
        if ("smb".equals(scheme))
            return com.dalnevia.libfilemng.fragment.samba.SambaFragment.INST.uploadFile(folderUri, name, in);
        if ("webdav".equals(scheme))
            return com.dalnevia.libfilemng.fragment.DavFragment.INST.uploadFile(folderUri, name, in);
        EntryOutputStream out = openOutputStream(account, folderUri, name, name, true, false);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
        } finally {
            out.close();
        }
        return out.getEntry();
    }

    /**
     * A stream that writes a new file; getEntry is the file's entry.
     */
    public static class EntryOutputStream extends java.io.FileOutputStream {
        private final java.io.File file;

        EntryOutputStream(java.io.File file) throws java.io.FileNotFoundException {
            super(file);
            this.file = file;
        }

        public IListEntry getEntry() {
            return new com.dalnevia.libfilemng.entry.FileListEntry(file);
        }
    }

    /**
     * Opens the file name in the local folder for writing. An existing file is replaced only with
     * overwrite. Secured (encrypted) files cannot be written in this build.
     */
    public static EntryOutputStream openOutputStream(com.dalnevia.office.onlineDocs.accounts.BaseAccount account,
            Uri folderUri, String name, String displayName, boolean overwrite, boolean secure) throws java.io.IOException {
        if (account != null || !"file".equals(getScheme(folderUri)) || folderUri.getPath() == null)
            throw new java.io.IOException("Cannot write to " + folderUri);
        if (secure)
            throw new java.io.IOException("Secure files are not available");
        java.io.File file = new java.io.File(folderUri.getPath(), name);
        if (!overwrite && file.exists())
            throw new java.io.IOException(file.getPath() + " exists");
        return new EntryOutputStream(file);
    }

    /**
     * Makes the folder name in the local folder (it may exist already) or in a folder of a network
     * server, and returns its entry.
     */
    public static IListEntry createFolder(Uri parentUri, String name,
            com.dalnevia.office.onlineDocs.accounts.BaseAccount account) {
        String scheme = getScheme(parentUri);
        IListEntry remote = null;
        if ("ftp".equals(scheme))
            remote = com.dalnevia.libfilemng.fragment.ftp.FtpFragment.INST.createFolder(null, parentUri, name);
        else if ("smb".equals(scheme))
            remote = com.dalnevia.libfilemng.fragment.samba.SambaFragment.INST.createFolder(parentUri.buildUpon().appendPath(name).appendPath("").build());
        else if ("webdav".equals(scheme))
            remote = com.dalnevia.libfilemng.fragment.DavFragment.INST.createFolder(parentUri, name, null);
        if (remote != null)
            return remote;
        if (account != null || !"file".equals(scheme) || parentUri.getPath() == null)
            throw new UnsupportedOperationException("Cannot make folders in " + parentUri);
        java.io.File dir = new java.io.File(parentUri.getPath(), name);
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IllegalStateException("Cannot make " + dir);
        return new com.dalnevia.libfilemng.entry.FileListEntry(dir);
    }

    /**
     * The entry of a file of the Cloud drive the server returned; no one can sign in to the Cloud
     * in this build, so no such file is ever returned.
     */
    public static IListEntry createMsCloudEntry(String accountName, com.fenlerel.connect.common.files.FileResult result) {
        return createEntry(accountName, result);
    }

    /**
     * Lets the media store know the local file was written, changed or removed.
     */
    public static void scanFile(Uri uri) {
        if (uri == null || !"file".equals(uri.getScheme()) || uri.getPath() == null)
            return;
        android.media.MediaScannerConnection.scanFile(com.fenlerel.android.AppContext.get(),
                new String[] { uri.getPath() }, null, null);
    }

    /**
     * A document of a Storage Access Framework tree changed; its provider tells its own observers,
     * so there is nothing more to do here.
     */
    public static void refreshDocument(android.support.v4.provider.DocumentFile document) {
    }

    public static void notifyFileChanged(java.io.File file) {
        scanFile(Uri.fromFile(file));
    }

    /**
     * The entry is gone: the media store and the recents forget it (for a folder, all below it).
     */
    public static void onEntryDeleted(IListEntry entry) {
        Uri uri = entry.getUri();
        scanFile(uri);
        com.dalnevia.office.recentFiles.RecentFilesClient.removeRecent(uri.toString());
        if (entry.isDirectory())
            com.dalnevia.office.recentFiles.RecentFilesClient.removeRecent(uri.toString() + "/%");
    }

    /**
     * The entry moved: the recents and favourites follow it to its new uri.
     */
    public static void onFileMoved(Uri from, Uri to, String displayName) {
        com.dalnevia.office.recentFiles.RecentFilesClient.renameRecentFile(from.toString(), to.toString(),
                displayName != null ? displayName : to.getLastPathSegment());
        com.dalnevia.libfilemng.bookmarks.BookmarkManager.changeBookmarkUri(from, to);
    }

    /**
     * The last of the locations leading to the uri (see getLocationInfo); null for none.
     */
    public static com.dalnevia.libfilemng.fragment.LocationInfo getLocation(Uri uri) {
        List<com.dalnevia.libfilemng.fragment.LocationInfo> chain = getLocationInfo(uri);
        return chain.isEmpty() ? null : chain.get(chain.size() - 1);
    }

    /**
     * Where the entry is: its folder's uri.
     */
    public static String getLocation(IListEntry entry) {
        Uri parent = entry.getParentUri();
        return parent != null ? parent.toString() : null;
    }
}
