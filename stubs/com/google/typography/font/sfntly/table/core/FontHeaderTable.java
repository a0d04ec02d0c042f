package com.google.typography.font.sfntly.table.core;

import com.google.typography.font.sfntly.table.Table;

/**
 * Stand-in for sfntly's 'head' table reader (the library is not served by any registry).
 */
public class FontHeaderTable extends Table {
    public enum MacStyle {
        Bold(0), Italic(1);

        private final int bit;

        MacStyle(int bit) {
            this.bit = bit;
        }

        public int mask() {
            return 1 << bit;
        }
    }

    public FontHeaderTable(byte[] data) {
        super(data);
    }

    /** unitsPerEm */
    public int unitsPerEm() {
        return u16(18);
    }

    /** xMin, as stored (unsigned) */
    public int xMin() {
        return u16(36);
    }

    /** yMin */
    public int yMin() {
        return u16(38);
    }

    /** xMax */
    public int xMax() {
        return u16(40);
    }

    /** yMax */
    public int yMax() {
        return u16(42);
    }

    /** macStyle */
    public int macStyleAsInt() {
        return u16(44);
    }

    /** 0 when 'loca' holds 16-bit offsets (halved), 1 for 32-bit ones. */
    public int indexToLocFormat() {
        return s16(50);
    }
}
