package org.apache.poi.hslf.record;

import org.apache.poi.util.LittleEndian;

/**
 * The Current User stream's atom: where the current edit of the document lies (h), the user's
 * name (i), whether the document is encrypted (l), versions (e, f, g, j) and the atom as bytes (k).
 */
public class CurrentUserAtom {
    /** The atom's header start: version 0, type 0x0FF6. */
    public static final byte[] a = {0, 0, (byte) 0xF6, 0x0F};
    /** The token of a document that is not encrypted. */
    public static final byte[] b = {0x5F, (byte) 0xC0, (byte) 0x91, (byte) 0xE3};
    /** The token of an encrypted document. */
    public static final byte[] c = {(byte) 0xDF, (byte) 0xC4, (byte) 0xD1, (byte) 0xF3};
    public long h;
    public String i = "";
    public boolean l;
    public int e = 0x03F4;
    public byte f = 3;
    public byte g;
    public long j = 8;
    public byte[] k = new byte[0];

    public CurrentUserAtom() {
    }

    /** Reads the atom from the Current User stream. */
    public CurrentUserAtom(byte[] data) {
        k = data;
        if (data.length < 28) return;
        l = data[12] == c[0] && data[13] == c[1] && data[14] == c[2] && data[15] == c[3];
        h = LittleEndian.d(data, 16);
        int nameLength = LittleEndian.b(data, 20);
        e = LittleEndian.b(data, 22);
        f = data[24];
        g = data[25];
        if (28 + nameLength <= data.length) {
            i = new String(data, 28, nameLength, java.nio.charset.StandardCharsets.ISO_8859_1);
        }
        if (28 + nameLength + 4 <= data.length) j = LittleEndian.d(data, 28 + nameLength);
    }
}
