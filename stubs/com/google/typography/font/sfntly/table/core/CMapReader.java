package com.google.typography.font.sfntly.table.core;

import com.google.typography.font.sfntly.data.FontInputStream;

import java.io.EOFException;
import java.io.IOException;

/**
 * Stand-in for sfntly's cmap reader (the library is not served by any registry): reads the
 * Unicode subtable of the 'cmap' table that starts at the stream's position.
 */
public final class CMapReader {
    private CMapReader() {
    }

    /** The Unicode subtable that covers most, or null when the table has none. */
    public static CMap readUnicodeCMap(FontInputStream data) throws IOException {
        long tableStart = data.position;
        data.readUShort();
        int count = data.readUShort();
        int[] platforms = new int[count];
        int[] encodings = new int[count];
        long[] offsets = new long[count];
        for (int i = 0; i < count; i++) {
            platforms[i] = data.readUShort();
            encodings[i] = data.readUShort();
            offsets[i] = data.readULong();
        }
        long best = -1;
        for (int c = 0; c < CMapTable.UNICODE.length && best < 0; c++)
            for (int i = 0; i < count && best < 0; i++)
                if (platforms[i] == CMapTable.UNICODE[c][0] && encodings[i] == CMapTable.UNICODE[c][1])
                    best = offsets[i];
        if (best < 0)
            return null;
        data.skip(tableStart + best - data.position);
        int format = data.readUShort();
        // formats 8 and later have a reserved field and a 32-bit length; the readers need only
        // the format of the header
        int done = format >= 8 ? 8 : 4;
        long length;
        if (format >= 8) {
            data.readUShort();
            length = data.readULong();
        } else {
            length = data.readUShort();
        }
        byte[] subtable = new byte[(int) length];
        subtable[0] = (byte) (format >> 8);
        subtable[1] = (byte) format;
        while (done < subtable.length) {
            int n = data.read(subtable, done, subtable.length - done);
            if (n < 0)
                throw new EOFException();
            done += n;
        }
        return new CMap(subtable, 0);
    }
}
