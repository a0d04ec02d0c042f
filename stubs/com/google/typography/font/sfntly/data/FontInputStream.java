package com.google.typography.font.sfntly.data;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for sfntly's font data stream (the library is not served by any registry): reads
 * big-endian values of a font file in order, and the position reached.
 */
public class FontInputStream extends InputStream {
    private final InputStream in;
    public long position;

    public FontInputStream(InputStream in) {
        this.in = in;
    }

    @Override
    public int read() throws IOException {
        int value = in.read();
        if (value >= 0)
            position++;
        return value;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int count = in.read(buffer, offset, length);
        if (count > 0)
            position += count;
        return count;
    }

    /** Skips exactly count bytes. */
    @Override
    public long skip(long count) throws IOException {
        long left = count;
        while (left > 0) {
            long skipped = in.skip(left);
            if (skipped <= 0) {
                if (in.read() < 0)
                    throw new EOFException();
                skipped = 1;
            }
            left -= skipped;
        }
        position += count;
        return count;
    }

    private int readByte() throws IOException {
        int value = read();
        if (value < 0)
            throw new EOFException();
        return value;
    }

    /** An unsigned 16-bit value. */
    public int readUShort() throws IOException {
        return readByte() << 8 | readByte();
    }

    /** An unsigned 32-bit value. */
    public long readULong() throws IOException {
        return readLong() & 0xFFFFFFFFL;
    }

    /** A 32-bit value. */
    public int readLong() throws IOException {
        return readUShort() << 16 | readUShort();
    }

    /** Reads exactly length bytes into buffer. */
    void readFully(byte[] buffer) throws IOException {
        int done = 0;
        while (done < buffer.length) {
            int count = read(buffer, done, buffer.length - done);
            if (count < 0)
                throw new EOFException();
            done += count;
        }
    }
}
