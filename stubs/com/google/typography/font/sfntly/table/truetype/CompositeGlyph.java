package com.google.typography.font.sfntly.table.truetype;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for sfntly's composite glyph (the library is not served by any registry):
 * contourIndex holds the offsets in the glyph's data of its components' glyph ids.
 */
public class CompositeGlyph extends Glyph {
    private static final int ARGS_ARE_WORDS = 0x0001;
    private static final int HAVE_SCALE = 0x0008;
    private static final int MORE_COMPONENTS = 0x0020;
    private static final int HAVE_X_AND_Y_SCALE = 0x0040;
    private static final int HAVE_TWO_BY_TWO = 0x0080;

    public final List<Integer> contourIndex = new ArrayList<Integer>();

    CompositeGlyph(byte[] data) {
        super(data, GlyphType.Composite);
        int at = 10;
        int flags;
        do {
            flags = u16(at);
            contourIndex.add(at + 2);
            at += 4 + ((flags & ARGS_ARE_WORDS) != 0 ? 4 : 2);
            if ((flags & HAVE_SCALE) != 0)
                at += 2;
            else if ((flags & HAVE_X_AND_Y_SCALE) != 0)
                at += 4;
            else if ((flags & HAVE_TWO_BY_TWO) != 0)
                at += 8;
        } while ((flags & MORE_COMPONENTS) != 0);
    }

    private int u16(int at) {
        return (data[at] & 0xFF) << 8 | data[at + 1] & 0xFF;
    }

    /** The glyph id of component index. */
    public int glyphIndex(int index) {
        return u16(contourIndex.get(index));
    }
}
