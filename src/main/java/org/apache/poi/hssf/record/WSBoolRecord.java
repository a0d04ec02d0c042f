/*
 * Holds the WSBOOL options as two bytes, read and written in the same order. field_2_wsbool comes
 * first in the stream and field_1_wsbool second, despite their numbering; changing either order
 * alone would swap the bytes on write.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * WSBOOL: sheet options (outline, fit to page, automatic page breaks).
 */
public final class WSBoolRecord extends Record {
    public static final short sid = 0x81;
    public byte field_2_wsbool;
    public byte field_1_wsbool;

    public WSBoolRecord() {
    }

    public WSBoolRecord(RecordInputStream in) {
        field_2_wsbool = in.readByte();
        field_1_wsbool = in.readByte();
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
        out.writeByte(field_2_wsbool);
        out.writeByte(field_1_wsbool);
    }
}
