/*
 * Serves one document's bytes, held in memory, as an InputStream; position is the next byte to
 * read and mark is where reset returns.
 */
package org.apache.poi.poifs.filesystem;

import java.io.InputStream;

/**
 * Reads one document of a compound file.
 */
public class DocumentInputStream extends InputStream {
    private final byte[] data;
    private int position;
    private int mark;

    public DocumentInputStream(byte[] data) {
        this.data = data;
    }

    /** The document's length in bytes. */
    public int size() {
        return data.length;
    }

    @Override
    public int read() {
        return position < data.length ? data[position++] & 0xFF : -1;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) {
        // A zero length returns 0 even at the end, as InputStream requires; otherwise the end
        // gives -1.
        if (length == 0)
            return 0;
        if (position >= data.length)
            return -1;
        int n = Math.min(length, data.length - position);
        System.arraycopy(data, position, buffer, offset, n);
        position += n;
        return n;
    }

    @Override
    public long skip(long n) {
        // Clamped to what remains, and to 0 for a negative n.
        long skipped = Math.max(0, Math.min(n, data.length - position));
        position += (int) skipped;
        return skipped;
    }

    @Override
    public int available() {
        return data.length - position;
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public synchronized void mark(int limit) {
        // The limit is ignored because all bytes stay in memory; mark starts at 0, so reset before
        // any mark rewinds to the start.
        mark = position;
    }

    @Override
    public synchronized void reset() {
        position = mark;
    }
}
