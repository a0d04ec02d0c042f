/*
 * Reads and writes the start of a substream as a fixed 16-byte body: version, type, build and year
 * as shorts, then two ints, in the same order both ways. The fields are public and stored as read,
 * so a record written back gives the same values in the same places.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * BOF: the start of a substream (workbook globals, sheet, chart); vers 0x600 is BIFF8.
 */
public final class BOFRecord extends Record {
    public static final short sid = 0x809;
    public short field_1_version;
    public short field_2_type;
    public short field_3_build;
    public short field_4_year;
    public int field_5_history;
    public int field_6_rversion;

    public BOFRecord() {
    }

    public BOFRecord(RecordInputStream in) {
        field_1_version = in.readShort();
        field_2_type = in.readShort();
        field_3_build = in.readShort();
        field_4_year = in.readShort();
        field_5_history = in.readInt();
        field_6_rversion = in.readInt();
    }

    @Override
    public short a() {
        return sid;
    }

    @Override
    protected int dataSize() {
        // Four shorts and two ints: 4 × 2 + 2 × 4 = 16 bytes.
        return 16;
    }

    @Override
    protected void writeData(LittleEndianOutput out) {
        out.writeShort(field_1_version);
        out.writeShort(field_2_type);
        out.writeShort(field_3_build);
        out.writeShort(field_4_year);
        out.writeInt(field_5_history);
        out.writeInt(field_6_rversion);
    }
}
