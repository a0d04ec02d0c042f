package com.google.typography.font.sfntly.table.core;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * Stand-in for sfntly's cmap subtable (the library is not served by any registry): the glyphs of
 * the characters, read from a subtable of format 0, 4, 6 or 12. It iterates the characters that
 * have a glyph.
 */
public class CMap implements Iterable<Integer> {
    private final TreeMap<Integer, Integer> glyphs = new TreeMap<Integer, Integer>();

    /** Reads the subtable that starts at offset of data. */
    public CMap(byte[] data, int offset) {
        int format = u16(data, offset);
        switch (format) {
            case 0:
                for (int c = 0; c < 256; c++)
                    put(c, data[offset + 6 + c] & 0xFF);
                break;
            case 4: {
                int segCount = u16(data, offset + 6) / 2;
                int ends = offset + 14;
                int starts = ends + 2 * segCount + 2;
                int deltas = starts + 2 * segCount;
                int rangeOffsets = deltas + 2 * segCount;
                for (int s = 0; s < segCount; s++) {
                    int start = u16(data, starts + 2 * s);
                    int end = u16(data, ends + 2 * s);
                    int delta = u16(data, deltas + 2 * s);
                    int rangeOffset = u16(data, rangeOffsets + 2 * s);
                    for (int c = start; c <= end && c != 0xFFFF; c++) {
                        if (rangeOffset == 0) {
                            put(c, (c + delta) & 0xFFFF);
                        } else {
                            int at = rangeOffsets + 2 * s + rangeOffset + 2 * (c - start);
                            int glyph = at + 1 < data.length ? u16(data, at) : 0;
                            put(c, glyph == 0 ? 0 : (glyph + delta) & 0xFFFF);
                        }
                    }
                }
                break;
            }
            case 6: {
                int first = u16(data, offset + 6);
                int count = u16(data, offset + 8);
                for (int i = 0; i < count; i++)
                    put(first + i, u16(data, offset + 10 + 2 * i));
                break;
            }
            case 12: {
                int groups = s32(data, offset + 12);
                for (int i = 0; i < groups; i++) {
                    int at = offset + 16 + 12 * i;
                    int start = s32(data, at);
                    int end = s32(data, at + 4);
                    int glyph = s32(data, at + 8);
                    for (int c = start; c <= end; c++)
                        put(c, glyph + c - start);
                }
                break;
            }
            // Any other format, such as 2, 8, 10, 13 or 14, leaves the map empty here, so every
            // character gives glyph 0 and iteration yields nothing, whereas sfntly has a reader
            // for each of those formats.
            default:
                break;
        }
    }

    private void put(int c, int glyph) {
        if (glyph != 0)
            glyphs.put(c, glyph);
    }

    static int u16(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF;
    }

    static int s32(byte[] data, int offset) {
        return u16(data, offset) << 16 | u16(data, offset + 2);
    }

    /** The glyph of character c; 0 when the font has none. */
    public int glyphId(int c) {
        Integer glyph = glyphs.get(c);
        return glyph != null ? glyph : 0;
    }

    @Override
    public Iterator<Integer> iterator() {
        return glyphs.keySet().iterator();
    }
}
