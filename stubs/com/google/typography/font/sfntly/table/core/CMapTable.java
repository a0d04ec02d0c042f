package com.google.typography.font.sfntly.table.core;

import com.google.typography.font.sfntly.table.Table;

/**
 * Stand-in for sfntly's 'cmap' table reader (the library is not served by any registry).
 */
public class CMapTable extends Table {
    public CMapTable(byte[] data) {
        super(data);
    }

    /** The subtable for the platform and encoding, or null when the font has none. */
    public CMap cmap(int platformId, int encodingId) {
        int count = u16(2);
        for (int i = 0; i < count; i++) {
            int record = 4 + 8 * i;
            if (u16(record) == platformId && u16(record + 2) == encodingId)
                return new CMap(data, s32(record + 4));
        }
        return null;
    }

    /** Platform and encoding of the Unicode subtables: full Unicode, the basic plane, symbols. */
    static final int[][] UNICODE = {{3, 10}, {0, 4}, {3, 1}, {0, 3}, {0, 1}, {0, 0}, {3, 0}};

    /** The Unicode subtable that covers most, or null when the font has none. */
    public CMap unicode() {
        for (int[] choice : UNICODE) {
            CMap cmap = cmap(choice[0], choice[1]);
            if (cmap != null)
                return cmap;
        }
        return null;
    }
}
