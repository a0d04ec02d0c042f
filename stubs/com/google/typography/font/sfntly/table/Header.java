package com.google.typography.font.sfntly.table;

/**
 * Stand-in for sfntly's table header (the library is not served by any registry): a table record
 * of the font's directory, in the file's order (tag, checksum, offset, length); offset is
 * where the table starts in the font file.
 */
public class Header {
    public final int tag;
    public final long offset;
    public final int length;
    public final long checksum;

    public Header(int tag, long checksum, int offset, int length) {
        this.tag = tag;
        this.checksum = checksum;
        this.offset = offset & 0xFFFFFFFFL;
        this.length = length;
    }
}
