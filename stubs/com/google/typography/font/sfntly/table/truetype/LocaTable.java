package com.google.typography.font.sfntly.table.truetype;

import com.google.typography.font.sfntly.table.Table;

/**
 * Stand-in for sfntly's 'loca' table reader (the library is not served by any registry): where
 * each glyph lies in 'glyf'.
 */
public class LocaTable extends Table {
    private final boolean longOffsets;

    public LocaTable(byte[] data, int indexToLocFormat) {
        super(data);
        longOffsets = indexToLocFormat != 0;
    }

    private int offset(int glyph) {
        return longOffsets ? s32(4 * glyph) : 2 * u16(2 * glyph);
    }

    /** The number of glyphs. */
    public int count() {
        return data.length / (longOffsets ? 4 : 2) - 1;
    }

    /** The offset of glyph in 'glyf'. */
    public int glyphOffset(int glyph) {
        return offset(glyph);
    }

    /** The length of glyph's data. */
    public int glyphLength(int glyph) {
        return offset(glyph + 1) - offset(glyph);
    }
}
