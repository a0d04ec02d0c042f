package com.google.typography.font.sfntly.data;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for sfntly's font data stream (the library is not served by any registry): reads
 * big-endian values of a font file in order; a is the position reached.
 */
public class b extends InputStream {
    private final InputStream in;
    public long a;

    public b(InputStream in) {
        this.in = in;
    }

    @Override
    public int read() throws IOException {
        int value = in.read();
        if (value >= 0)
            a++;
        return value;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int count = in.read(buffer, offset, length);
        if (count > 0)
            a += count;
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
        a += count;
        return count;
    }

    private int readByte() throws IOException {
        int value = read();
        if (value < 0)
            throw new EOFException();
        return value;
    }

    /** An unsigned 16-bit value. */
    public int a() throws IOException {
        return readByte() << 8 | readByte();
    }

    /** An unsigned 32-bit value. */
    public long b() throws IOException {
        return c() & 0xFFFFFFFFL;
    }

    /** A 32-bit value. */
    public int c() throws IOException {
        return a() << 16 | a();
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
