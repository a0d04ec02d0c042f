/*
 * Keeps a protection password only as its 16-bit hash, read and written as one short.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * PASSWORD: the hash of a sheet's or workbook's protection password.
 */
public final class PasswordRecord extends Record {
    public static final short sid = 0x13;
    /**
     * Only the hash is held, never the password text.
     */
    public short field_1_password;

    public PasswordRecord() {
    }

    public PasswordRecord(RecordInputStream in) {
        field_1_password = in.readShort();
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
        out.writeShort(field_1_password);
    }
}
