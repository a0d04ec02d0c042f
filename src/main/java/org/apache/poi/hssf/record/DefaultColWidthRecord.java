/*
 * Holds the default column width as one 16-bit value, read and written as a single short. Its data
 * size is therefore always 2.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * DEFCOLWIDTH: the width of columns without a COLINFO record, in characters.
 */
public final class DefaultColWidthRecord extends Record {
    public static final short sid = 0x55;
    public short field_1_col_width;

    public DefaultColWidthRecord() {
    }

    public DefaultColWidthRecord(RecordInputStream in) {
        field_1_col_width = in.readShort();
    }

    @Override
    public short a() {
        return sid;
    }

    @Override
    protected int dataSize() {
        return 2;
    }

    @Override
    protected void writeData(LittleEndianOutput out) {
        out.writeShort(field_1_col_width);
    }
}
