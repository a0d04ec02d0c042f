/*
 * Holds the SAVERECALC flag as one 16-bit field, read from the stream and written back unchanged
 * as two bytes; a new record starts with 0.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * SAVERECALC: whether to recalculate before saving.
 */
public final class SaveRecalcRecord extends Record {
    public static final short sid = 0x5F;
    public short field_1_recalc;

    public SaveRecalcRecord() {
    }

    public SaveRecalcRecord(RecordInputStream in) {
        field_1_recalc = in.readShort();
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
        out.writeShort(field_1_recalc);
    }
}
