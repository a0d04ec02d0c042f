/*
 * Holds the REFMODE value as one 16-bit field. The stream constructor reads it, and dataSize() and
 * writeData() write the same two bytes back, so the value goes out exactly as stored.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * REFMODE: A1 (1) or R1C1 (0) references.
 */
public final class RefModeRecord extends Record {
    public static final short sid = 0x0F;
    public short field_1_mode;

    public RefModeRecord() {
    }

    public RefModeRecord(RecordInputStream in) {
        field_1_mode = in.readShort();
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
        out.writeShort(field_1_mode);
    }
}
