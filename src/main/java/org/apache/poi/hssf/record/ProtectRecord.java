/*
 * Stores a protection flag as a short. a(boolean) stores 1 or 0, and f() treats any nonzero value
 * as protected.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * PROTECT: whether the sheet (or the workbook structure) is protected.
 */
public final class ProtectRecord extends Record {
    public static final short sid = 0x12;
    public short field_1_protect;

    public ProtectRecord() {
    }

    public ProtectRecord(RecordInputStream in) {
        field_1_protect = in.readShort();
    }

    @Override
    public short a() {
        return sid;
    }

    @Override
    protected int dataSize() {
        // One short.
        return 2;
    }

    @Override
    protected void writeData(LittleEndianOutput out) {
        out.writeShort(field_1_protect);
    }

    public void a(boolean protect) {
        // Normalises to 1 or 0.
        field_1_protect = (short) (protect ? 1 : 0);
    }

    public boolean f() {
        // Any nonzero value read from a file counts as protected.
        return field_1_protect != 0;
    }
}
