/*
 * Stores one short telling whether the gridline printing option was changed, read and written as
 * the record's only 2 bytes.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * GRIDSET: whether the gridline printing option was ever changed.
 */
public final class GridsetRecord extends Record {
    public static final short sid = 0x82;
    public short field_1_gridset_flag;

    public GridsetRecord() {
    }

    public GridsetRecord(RecordInputStream in) {
        field_1_gridset_flag = in.readShort();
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
        out.writeShort(field_1_gridset_flag);
    }
}
