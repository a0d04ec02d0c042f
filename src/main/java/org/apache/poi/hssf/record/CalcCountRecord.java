/*
 * Holds the iteration limit as one 16-bit value, read and written as a single short. Its data size
 * is therefore always 2.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * CALCCOUNT: the most iterations of an iterative calculation.
 */
public final class CalcCountRecord extends Record {
    public static final short sid = 0x0C;
    public short field_1_iterations;

    public CalcCountRecord() {
    }

    public CalcCountRecord(RecordInputStream in) {
        field_1_iterations = in.readShort();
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
        out.writeShort(field_1_iterations);
    }
}
