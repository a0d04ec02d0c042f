package com.google.typography.font.sfntly.table.truetype;

/**
 * Stand-in for sfntly's glyph (the library is not served by any registry): one glyph's data in
 * 'glyf'; glyphType tells a glyph of its own outlines from one made of other glyphs
 * (CompositeGlyph).
 */
public class Glyph {
    public enum GlyphType {
        Simple, Composite
    }

    public final GlyphType glyphType;
    final byte[] data;

    Glyph(byte[] data, GlyphType type) {
        this.data = data;
        this.glyphType = type;
    }

    /** The glyph's data, as it stands in 'glyf'. */
    public byte[] bytes() {
        return data;
    }
}
