/*
 * Stores one short telling whether iterative calculation is on, read and written as the record's
 * only 2 bytes.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * ITERATION: whether iterative calculation is on.
 */
public final class IterationRecord extends Record {
    public static final short sid = 0x11;
    public short field_1_iteration;

    public IterationRecord() {
    }

    public IterationRecord(RecordInputStream in) {
        field_1_iteration = in.readShort();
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
        out.writeShort(field_1_iteration);
    }
}
