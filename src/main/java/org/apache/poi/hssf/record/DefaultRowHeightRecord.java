/*
 * Holds an option flags word and the default row height as two 16-bit values. They are read and
 * written in that order, so the data size is always 4.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * DEFAULTROWHEIGHT: the height of rows without a ROW record, in twentieths of a point.
 */
public final class DefaultRowHeightRecord extends Record {
    public static final short sid = 0x225;
    public short field_1_option_flags;
    public short field_2_row_height;

    public DefaultRowHeightRecord() {
    }

    public DefaultRowHeightRecord(RecordInputStream in) {
        field_1_option_flags = in.readShort();
        field_2_row_height = in.readShort();
    }

    @Override
    public short a() {
        return sid;
    }

    @Override
    protected int dataSize() {
        return 4;
    }

    @Override
    protected void writeData(LittleEndianOutput out) {
        out.writeShort(field_1_option_flags);
        out.writeShort(field_2_row_height);
    }
}
