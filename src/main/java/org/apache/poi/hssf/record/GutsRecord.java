/*
 * Reads and writes the outline gutter sizes and maximum outline levels as four shorts in a fixed
 * order. dataSize() returns 8 to match.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * GUTS: the size of the row and column outline gutters.
 */
public final class GutsRecord extends Record {
    public static final short sid = 0x80;
    /**
     * The gutter widths come first, then the deepest row and column outline levels, in the same
     * order for reading and writing.
     */
    public short field_1_left_row_gutter;
    public short field_2_top_col_gutter;
    public short field_3_row_level_max;
    public short field_4_col_level_max;

    public GutsRecord() {
    }

    public GutsRecord(RecordInputStream in) {
        field_1_left_row_gutter = in.readShort();
        field_2_top_col_gutter = in.readShort();
        field_3_row_level_max = in.readShort();
        field_4_col_level_max = in.readShort();
    }

    @Override
    public short a() {
        return sid;
    }

    @Override
    protected int dataSize() {
        return 8;
    }

    @Override
    protected void writeData(LittleEndianOutput out) {
        out.writeShort(field_1_left_row_gutter);
        out.writeShort(field_2_top_col_gutter);
        out.writeShort(field_3_row_level_max);
        out.writeShort(field_4_col_level_max);
    }
}
