package com.google.typography.font.sfntly.table.truetype;

import com.google.typography.font.sfntly.table.Table;

import java.util.Arrays;

/**
 * Stand-in for sfntly's 'glyf' table reader (the library is not served by any registry).
 */
public class GlyphTable extends Table {
    public GlyphTable(byte[] data) {
        super(data);
    }

    /** The glyph whose data is length bytes at offset; null for an empty glyph. */
    public Glyph glyph(int offset, int length) {
        if (length <= 0)
            return null;
        byte[] glyph = Arrays.copyOfRange(data, offset, offset + length);
        // a negative number of contours marks a composite glyph
        return s16(offset) < 0 ? new CompositeGlyph(glyph) : new Glyph(glyph, Glyph.GlyphType.Simple);
    }
}
