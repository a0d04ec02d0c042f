/*
 * Holds the sheet's used range as two 32-bit row bounds, two 16-bit column bounds and a trailing
 * 16-bit field. All five are read and written in the same order.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * DIMENSIONS: the used range of a sheet; the last row and column are one past the last cell.
 */
public final class DimensionsRecord extends Record {
    public static final short sid = 0x200;
    public int field_1_first_row;
    public int field_2_last_row;
    public short field_3_first_col;
    public short field_4_last_col;
    public short field_5_zero;

    public DimensionsRecord() {
    }

    public DimensionsRecord(RecordInputStream in) {
        field_1_first_row = in.readInt();
        field_2_last_row = in.readInt();
        field_3_first_col = in.readShort();
        field_4_last_col = in.readShort();
        field_5_zero = in.readShort();
    }

    @Override
    public short a() {
        return sid;
    }

    @Override
    protected int dataSize() {
        // Two ints and three shorts make 14 bytes. The last row and column hold one past the last
        // used cell, so a sheet with cells in rows 0-9 stores 10.
        return 14;
    }

    @Override
    protected void writeData(LittleEndianOutput out) {
        out.writeInt(field_1_first_row);
        out.writeInt(field_2_last_row);
        out.writeShort(field_3_first_col);
        out.writeShort(field_4_last_col);
        out.writeShort(field_5_zero);
    }
}
