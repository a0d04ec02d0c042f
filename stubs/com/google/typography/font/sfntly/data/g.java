package com.google.typography.font.sfntly.data;

import java.io.IOException;

/**
 * Stand-in for sfntly's writable font data (the library is not served by any registry): the
 * bytes of one table.
 */
public class g {
    public final byte[] bytes;

    private g(int length) {
        bytes = new byte[length];
    }

    public static g i(int length) {
        return new g(length);
    }

    /** Fills the data with the next length bytes of in. */
    public void a(b in, int length) throws IOException {
        in.readFully(bytes);
    }
}
