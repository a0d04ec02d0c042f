package com.dalnevia.libfilemng.entry;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file or folder of the local file system.
 */
public class FileListEntry extends BaseLockableEntry {

    public File _file;
    /** Whether the file was a folder when the entry was made. */
    protected boolean _isDirectory;

    public FileListEntry(File file) {
        _file = file;
        _isDirectory = file.isDirectory();
    }

    @Override
    public String getName() {
        return _file.getName();
    }

    @Override
    public Uri getUri() {
        return Uri.fromFile(_file);
    }

    @Override
    public boolean isDirectory() {
        return _file.isDirectory();
    }

    @Override
    public long getLastModified() {
        return _file.lastModified();
    }

    @Override
    public long getSize() {
        return _file.isDirectory() ? -1L : _file.length();
    }

    /** Folders of the device are secured with everything in them. */
    @Override
    protected boolean isLockableFolder() {
        return true;
    }

    @Override
    public InputStream openInputStream() throws IOException {
        return new FileInputStream(_file);
    }

    /**
     * The file's content, decrypted for a secured file.
     */
    @Override
    public InputStream getInputStream() throws IOException {
        return openStream();
    }

    @Override
    public boolean isWritable() {
        return _file.canWrite();
    }

    /** A file is deleted or renamed where its folder can be written. */
    @Override
    public boolean canDelete() {
        File parent = _file.getParentFile();
        return parent != null && parent.canWrite();
    }

    @Override
    public boolean isRenamable() {
        return canDelete();
    }

    @Override
    public void deleteSync() throws Throwable {
        if (!_file.delete())
            throw new IOException("Cannot delete " + _file);
    }

    @Override
    public void doRename(String name) {
        File renamed = new File(_file.getParentFile(), name);
        if (!_file.renameTo(renamed))
            throw new IllegalStateException("Cannot rename " + _file + " to " + name);
        _file = renamed;
    }

    /**
     * The bitmap scaled down to fit width x height, keeping its proportions.
     */
    public static Bitmap scaleBitmap(int width, int height, Bitmap bitmap) {
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    /**
     * Whether the uri names a zip or rar archive (by its extension).
     */
    public static boolean isArchive(Uri uri) {
        String name = uri != null ? uri.getLastPathSegment() : null;
        if (name == null)
            return false;
        String lower = name.toLowerCase(java.util.Locale.US);
        return lower.endsWith(".zip") || lower.endsWith(".rar");
    }
}
