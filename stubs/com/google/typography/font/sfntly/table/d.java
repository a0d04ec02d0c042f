package com.google.typography.font.sfntly.table;

/**
 * Stand-in for sfntly's table header (the library is not served by any registry): a table record
 * of the font's directory, in the file's order (tag, checksum, offset, length); a is the tag, b
 * the table's offset in the font file and c its length.
 */
public class d {
    public final int a;
    public final long b;
    public final int c;
    public final long checksum;

    public d(int tag, long checksum, int offset, int length) {
        this.a = tag;
        this.checksum = checksum;
        this.b = offset & 0xFFFFFFFFL;
        this.c = length;
    }
}
