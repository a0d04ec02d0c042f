/*
 * Carries one 16-bit index naming an axis's number format, read and written as a single short.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * IFMT: the number format of an axis.
 */
public final class NumberFormatIndexRecord extends Record {
    public static final short sid = 0x104E;
    public short field_1_formatIndex;

    public NumberFormatIndexRecord() {
    }

    public NumberFormatIndexRecord(RecordInputStream in) {
        field_1_formatIndex = in.readShort();
    }

    @Override
    public short a() {
        return sid;
    }

    @Override
    protected int dataSize() {
        // Only the index: one short.
        return 2;
    }

    @Override
    protected void writeData(LittleEndianOutput out) {
        out.writeShort(field_1_formatIndex);
    }
}
