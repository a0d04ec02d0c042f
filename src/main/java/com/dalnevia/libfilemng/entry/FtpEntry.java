/*
 * Describes a file or folder on an FTP server. It is built either from an FTPFile of a listing,
 * copying its name, kind, size and time, or from a location string alone. Reading and deleting go
 * through the FtpFragment instance with the entry's server and uri.
 */
package com.dalnevia.libfilemng.entry;

import android.net.Uri;

import com.dalnevia.libfilemng.FtpServer;
import com.dalnevia.libfilemng.fragment.ftp.FtpFragment;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import java.io.IOException;
import java.io.InputStream;

/**
 * A file or folder on an FTP server, as its listing gave it; _path is the folder it lies in.
 */
public class FtpEntry extends BaseEntry {
    /**
     * When the entry is built from an FTPFile, the caller sets these after construction, and _path
     * must be set before the first getUri call.
     */
    public FTPClient _ftpClient;
    public FtpServer _server;
    public String _path;
    private final String name;
    private final boolean directory;
    private final long size;
    private final long modified;
    /**
     * Set at once by the string constructor, otherwise built on first use and kept.
     */
    private Uri uri;

    public FtpEntry(FTPFile file) {
        name = file.getName();
        directory = file.isDirectory();
        size = file.getSize();
        // A listing without a timestamp gives 0.
        modified = file.getTimestamp() != null ? file.getTimestamp().getTimeInMillis() : 0;
    }

    /** The entry of the location alone: a folder when the uri ends with '/'. */
    public FtpEntry(String uri) {
        this.uri = Uri.parse(uri);
        name = this.uri.getLastPathSegment();
        directory = uri.endsWith("/");
        size = -1;
        modified = 0;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Uri getUri() {
        if (uri == null)
            uri = Uri.parse(_path).buildUpon().appendPath(name).build();
        return uri;
    }

    @Override
    public boolean isDirectory() {
        return directory;
    }

    @Override
    public long getSize() {
        // Folders report -1 whatever size the listing held.
        return directory ? -1 : size;
    }

    @Override
    public long getLastModified() {
        return modified;
    }

    @Override
    public InputStream openInputStream() throws IOException {
        // A null stream becomes an IOException naming the uri.
        InputStream in = FtpFragment.INST.getFtpInputStream(_server, getUri());
        if (in == null)
            throw new IOException("Cannot read " + getUri());
        return in;
    }

    @Override
    public boolean canDelete() {
        return true;
    }

    @Override
    public void deleteSync() throws Throwable {
        // The last argument tells whether the entry is a file (true) or a folder (false).
        FtpFragment.INST.deleteFile(_server, getUri(), !directory);
    }
}
