package com.dalnevia.libfilemng.entry;

import android.net.Uri;

import com.dalnevia.office.exceptions.FolderNotFoundException;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.filesList.NeedZipEncodingException;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * A file or folder inside a zip archive. Its uri is "zip://" with the archive's path as the
 * (encoded) authority and the path inside the archive as the path:
 * zip://%2Fsdcard%2Fa.zip/docs/b.txt. Folders need no entries of their own in the archive.
 */
public class ZipFileEntry extends BaseEntry {

    /**
     * This is the archive on the local file system; its path becomes the uri's authority.
     */
    private final File archive;
    /** The path inside the archive, without leading or trailing '/'. */
    private final String path;
    private final boolean directory;
    private final long size;
    private final long time;
    /**
     * This is the charset name used for entry names; null uses ZipFile's default, and it is
     * applied only from API 24.
     */
    private final String encoding;

    public ZipFileEntry(File archive, String path, boolean directory, long size, long time, String encoding) {
        this.archive = archive;
        this.path = path;
        this.directory = directory;
        this.size = size;
        this.time = time;
        this.encoding = encoding;
    }

    public static Uri toUri(File archive, String path) {
        return new Uri.Builder().scheme("zip").encodedAuthority(Uri.encode(archive.getPath()))
                .path("/" + path).build();
    }

    @Override
    public String getName() {
        // "docs/b.txt" gives "b.txt"; a top-level "a.txt" has no slash and is returned whole.
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    @Override
    public Uri getUri() {
        return toUri(archive, path);
    }

    @Override
    public boolean isDirectory() {
        return directory;
    }

    @Override
    public long getSize() {
        return directory ? -1L : size;
    }

    @Override
    public long getLastModified() {
        return time;
    }

    @Override
    public InputStream openInputStream() throws IOException {
        return getInputStream(path);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return getInputStream(path);
    }

    /**
     * The content of the file at the path inside this entry's archive.
     */
    public InputStream getInputStream(String entryPath) throws IOException {
        // A fresh ZipFile is opened for every call; the stream returned below is then responsible
        // for closing it.
        final ZipFile zip = open(archive, encoding);
        ZipEntry entry = zip.getEntry(entryPath);
        // Folders, including ones made up from deeper paths that have no entry of their own,
        // cannot be read; the ZipFile is closed before throwing so it does not stay open.
        if (entry == null || entry.isDirectory()) {
            zip.close();
            throw new java.io.FileNotFoundException(entryPath);
        }
        final InputStream in;
        // If the stream cannot be obtained, the ZipFile is closed and the original failure is
        // rethrown.
        try {
            in = zip.getInputStream(entry);
        } catch (IOException | RuntimeException e) {
            try {
                zip.close();
            } catch (IOException closeException) {
                // the first failure is the one reported
            }
            throw e;
        }
        // Closing the wrapper closes the entry stream, then the ZipFile, even when the first close
        // throws.
        return new FilterInputStream(in) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    zip.close();
                }
            }
        };
    }

    private static ZipFile open(File archive, String encoding) throws IOException {
        // The ZipFile(File, Charset) constructor exists only from API 24 (N), so older devices
        // ignore the encoding.
        if (encoding != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
            return new ZipFile(archive, Charset.forName(encoding));
        return new ZipFile(archive);
    }

    /**
     * The entry the "zip://" uri names; null when the archive has none there.
     */
    public static IListEntry fromUri(Uri uri) {
        // getAuthority decodes, so "%2Fsdcard%2Fa.zip" becomes "/sdcard/a.zip".
        File archive = new File(uri.getAuthority());
        String path = trim(uri.getPath());
        // The archive root has no entry of its own.
        if (path.isEmpty())
            return null;
        int slash = path.lastIndexOf('/');
        try {
            // The parent folder is listed with the default encoding and the path is compared in
            // full: "docs/b.txt" lists "docs", and "a.txt" lists the root "".
            for (IListEntry entry : list(archive, slash >= 0 ? path.substring(0, slash) : "", null)) {
                if (((ZipFileEntry) entry).path.equals(path))
                    return entry;
            }
        } catch (IOException e) {
            // not readable: no entry
        }
        return null;
    }

    /**
     * Leading and trailing slashes are removed, so "//docs/" gives "docs" and null gives "".
     */
    private static String trim(String path) {
        if (path == null)
            return "";
        int start = 0;
        int end = path.length();
        while (start < end && path.charAt(start) == '/')
            start++;
        while (end > start && path.charAt(end - 1) == '/')
            end--;
        return path.substring(start, end);
    }

    /**
     * The entries directly in the folder at dirPath inside the archive ("" for its root). Names
     * that cannot be read in the encoding (UTF-8 when null) throw NeedZipEncodingException.
     */
    public static IListEntry[] list(File archive, String dirPath, String encoding)
            throws FolderNotFoundException, NeedZipEncodingException, ZipException {
        if (!archive.isFile())
            throw new FolderNotFoundException(archive.getPath());
        String dir = trim(dirPath);
        // The folder "docs" gives prefix "docs/"; the root gives "", which every name starts with.
        String prefix = dir.isEmpty() ? "" : dir + "/";
        // The map is keyed by path, so a folder implied many times or also listed explicitly
        // appears once, in the order it was first seen.
        Map<String, ZipFileEntry> children = new LinkedHashMap<String, ZipFileEntry>();
        // The root always exists; any other folder exists only if an entry names it or lies
        // beneath it.
        boolean dirSeen = dir.isEmpty();
        ZipFile zip = null;
        try {
            zip = open(archive, encoding);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = trim(entry.getName());
                // An entry outside the folder is skipped, and so is one equal to the prefix (at
                // the root, a name that trims to ""). Trimming turns "docs/" into "docs", so the
                // folder's own entry is counted here.
                if (!name.startsWith(prefix) || name.length() == prefix.length()) {
                    if (name.equals(dir))
                        dirSeen = true;
                    continue;
                }
                dirSeen = true;
                // Listing "docs", the name "docs/sub/c.txt" gives rest "sub/c.txt", so the child
                // is the folder "docs/sub", dated by the first entry seen under it.
                String rest = name.substring(prefix.length());
                int slash = rest.indexOf('/');
                if (slash >= 0) {
                    String childPath = prefix + rest.substring(0, slash);
                    if (!children.containsKey(childPath))
                        children.put(childPath, new ZipFileEntry(archive, childPath, true, -1, entry.getTime(), encoding));
                } else if (entry.isDirectory()) {
                    // This put is not checked, so an explicit folder entry replaces one implied
                    // earlier and its own time is used.
                    children.put(name, new ZipFileEntry(archive, name, true, -1, entry.getTime(), encoding));
                } else {
                    // ZipEntry.getSize gives -1 when the size is unknown.
                    children.put(name, new ZipFileEntry(archive, name, false, entry.getSize(), entry.getTime(), encoding));
                }
            }
        } catch (IllegalArgumentException e) {
            // a name is not valid in the encoding
            throw new NeedZipEncodingException();
        } catch (ZipException e) {
            throw e;
        } catch (IOException e) {
            // Any other read failure is turned into a ZipException with the cause kept, so callers
            // need to handle only the declared exceptions.
            ZipException zipException = new ZipException(e.getMessage());
            zipException.initCause(e);
            throw zipException;
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                    // read already
                }
            }
        }
        // A folder that no entry names or contains is reported with its trimmed path.
        if (!dirSeen)
            throw new FolderNotFoundException(dir);
        return new ArrayList<IListEntry>(children.values()).toArray(new IListEntry[children.size()]);
    }

    /**
     * The folder at the "zip://" uri's path inside its archive, listed.
     */
    public static IListEntry[] list(Uri uri, String encoding)
            throws FolderNotFoundException, NeedZipEncodingException, ZipException {
        // The authority is the decoded archive path; list trims the uri path, so "/docs/" lists
        // "docs".
        return list(new File(uri.getAuthority()), uri.getPath(), encoding);
    }
}
