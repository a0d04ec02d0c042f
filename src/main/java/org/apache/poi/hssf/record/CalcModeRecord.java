/*
 * Holds the calculation mode as one 16-bit value, read and written as a single short. Its data
 * size is therefore always 2.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * CALCMODE: whether formulas are recalculated automatically (1) or manually (0).
 */
public final class CalcModeRecord extends Record {
    public static final short sid = 0x0D;
    public short field_1_calcmode;

    public CalcModeRecord() {
    }

    public CalcModeRecord(RecordInputStream in) {
        field_1_calcmode = in.readShort();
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
        out.writeShort(field_1_calcmode);
    }
}
