package com.google.typography.font.sfntly.data;

import java.io.IOException;

/**
 * Stand-in for sfntly's writable font data (the library is not served by any registry): the
 * bytes of one table.
 */
public class WritableFontData {
    public final byte[] bytes;

    private WritableFontData(int length) {
        bytes = new byte[length];
    }

    public static WritableFontData createWritableFontData(int length) {
        return new WritableFontData(length);
    }

    /** Fills the data with the next length bytes of in. */
    public void copyFrom(FontInputStream in, int length) throws IOException {
        in.readFully(bytes);
    }
}
