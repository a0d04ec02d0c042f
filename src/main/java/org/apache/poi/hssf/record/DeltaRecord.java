/*
 * Holds the change limit as one 8-byte double, read and written unchanged. Its data size is
 * therefore always 8.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * DELTA: the largest change that ends an iterative calculation.
 */
public final class DeltaRecord extends Record {
    public static final short sid = 0x10;
    public double field_1_max_change;

    public DeltaRecord() {
    }

    public DeltaRecord(RecordInputStream in) {
        field_1_max_change = in.readDouble();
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
        out.writeDouble(field_1_max_change);
    }
}
