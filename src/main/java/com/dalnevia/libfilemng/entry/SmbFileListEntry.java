package com.dalnevia.libfilemng.entry;

import android.net.Uri;

import com.dalnevia.libfilemng.fragment.samba.SmbUriUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

/**
 * A share, folder or file on an SMB server. Its location carries the credentials it is read with
 * (setCredentials), so the entries listed from it can be read the same way. What the listing told
 * of the file (folder or not, size, date) is kept, so showing the entry asks the server nothing.
 */
public class SmbFileListEntry extends BaseEntry {
    public final SmbFile _file;
    private SmbUriUtils.Credentials credentials;
    private final boolean directory;
    private final long size;
    private final long modified;

    public SmbFileListEntry(SmbFile file) {
        _file = file;
        boolean dir = false;
        long length = -1, time = 0;
        try {
            dir = file.isDirectory();
            length = dir ? -1 : file.length();
            time = file.lastModified();
        } catch (SmbException e) {
            e.printStackTrace();
        }
        directory = dir;
        size = length;
        modified = time;
    }

    /** The entry of the location; the credentials in it are the ones it is read with. */
    public SmbFileListEntry(Uri uri) throws MalformedURLException {
        this(open(uri));
        credentials = SmbUriUtils.getCredentials(uri);
    }

    public SmbFileListEntry(String url) throws MalformedURLException {
        this(Uri.parse(url));
    }

    private static SmbFile open(Uri uri) throws MalformedURLException {
        SmbUriUtils.Credentials found = SmbUriUtils.getCredentials(uri);
        String url = SmbUriUtils.removeCredentials(uri).toString();
        if (found == null)
            return new SmbFile(url);
        return new SmbFile(url, new NtlmPasswordAuthentication(found.domain, found.user, found.pass));
    }

    public void setCredentials(SmbUriUtils.Credentials credentials) {
        this.credentials = credentials;
    }

    @Override
    public String getName() {
        String name = _file.getName();
        return name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
    }

    @Override
    public Uri getUri() {
        return SmbUriUtils.addCredentials(Uri.parse(_file.getPath()), credentials);
    }

    @Override
    public boolean isDirectory() {
        return directory;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public long getLastModified() {
        return modified;
    }

    @Override
    public InputStream openInputStream() throws IOException {
        return _file.getInputStream();
    }

    @Override
    public boolean canDelete() {
        return true;
    }

    @Override
    public boolean isRenamable() {
        return true;
    }

    @Override
    public void deleteSync() throws Throwable {
        _file.delete();
    }

    @Override
    public void doRename(String name) {
        try {
            _file.renameTo(new SmbFile(_file.getParent() + name + (directory ? "/" : ""), (NtlmPasswordAuthentication) _file.getPrincipal()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
