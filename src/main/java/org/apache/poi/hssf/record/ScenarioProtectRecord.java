/*
 * Holds the SCENPROTECT value as one 16-bit field, read from the stream and written back as two
 * bytes. f() reports protection for any non-zero value, not only 1.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * SCENPROTECT: whether the scenarios of a protected sheet are protected.
 */
public final class ScenarioProtectRecord extends Record {
    public static final short sid = 0xDD;
    public short field_1_protect;

    public ScenarioProtectRecord() {
    }

    public ScenarioProtectRecord(RecordInputStream in) {
        field_1_protect = in.readShort();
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
        out.writeShort(field_1_protect);
    }

    public boolean f() {
        return field_1_protect != 0;
    }
}
