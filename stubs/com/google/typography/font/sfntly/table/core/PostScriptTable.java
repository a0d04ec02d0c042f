package com.google.typography.font.sfntly.table.core;

import com.google.typography.font.sfntly.table.Table;

/**
 * Stand-in for sfntly's 'post' table reader (the library is not served by any registry).
 */
public class PostScriptTable extends Table {
    public PostScriptTable(byte[] data) {
        super(data);
    }

    /** italicAngle, 16.16 fixed point */
    public int italicAngle() {
        return s32(4);
    }

    /** isFixedPitch */
    public boolean isFixedPitch() {
        return s32(12) != 0;
    }
}
