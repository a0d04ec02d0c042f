package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * SIINDEX: which kind of chart data the cells that follow hold (1 values, 2 categories, 3 bubble sizes).
 */
public final class SeriesIndexRecord extends Record {
    public static final short sid = 0x1065;
    public short field_1_index;

    public SeriesIndexRecord() {
    }

    public SeriesIndexRecord(RecordInputStream in) {
        field_1_index = in.readShort();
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
        out.writeShort(field_1_index);
    }
}
