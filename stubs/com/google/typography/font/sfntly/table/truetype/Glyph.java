package com.google.typography.font.sfntly.table.truetype;

/**
 * Stand-in for sfntly's glyph (the library is not served by any registry): one glyph's data in
 * 'glyf'; h tells a glyph of its own outlines from one made of other glyphs (a_2).
 */
public class Glyph {
    public enum GlyphType {
        Simple, Composite
    }

    public final GlyphType h;
    final byte[] data;

    Glyph(byte[] data, GlyphType type) {
        this.data = data;
        this.h = type;
    }

    /** The glyph's data, as it stands in 'glyf'. */
    public byte[] bytes() {
        return data;
    }
}
