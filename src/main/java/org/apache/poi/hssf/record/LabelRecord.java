/*
 * Reads a cell that holds its own text and writes it back with the row, column, format index,
 * character count, width flag and characters.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * LABEL: a cell holding its own string (older writers; BIFF8 writers use LABELSST).
 */
public final class LabelRecord extends Record {
    public static final short sid = 0x204;
    public int field_1_row;
    public short field_2_column;
    public short field_3_xf_index;
    public String field_6_value;

    public LabelRecord(RecordInputStream in) {
        field_1_row = in.readUShort();
        field_2_column = in.readShort();
        field_3_xf_index = in.readShort();
        // A record that ends after the cell fields gets an empty string.
        field_6_value = in.remaining() > 0 ? in.readString() : "";
    }

    @Override
    public short a() {
        return sid;
    }

    private boolean wide() {
        for (int i = 0; i < field_6_value.length(); i++) {
            if (field_6_value.charAt(i) > 0xFF)
                return true;
        }
        return false;
    }

    @Override
    protected int dataSize() {
        // The 9 bytes are three shorts, the length short and the width byte. "abc" gives 12.
        return 9 + field_6_value.length() * (wide() ? 2 : 1);
    }

    @Override
    protected void writeData(LittleEndianOutput out) {
        out.writeShort(field_1_row);
        out.writeShort(field_2_column);
        out.writeShort(field_3_xf_index);
        out.writeShort(field_6_value.length());
        boolean wide = wide();
        out.writeByte(wide ? 1 : 0);
        out.writeChars(field_6_value, wide);
    }
}
