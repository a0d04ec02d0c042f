/*
 * Keeps a group's child rectangle as four values at body offsets 0, 4, 8 and 12; fill takes them
 * from the body the superclass reads, and body lays them out again in that order in a new 16-byte
 * array.
 */
package org.apache.poi.ddf;

import org.apache.poi.util.LittleEndian;

/**
 * The coordinate space of a group's children.
 */
public class EscherSpgrRecord extends EscherRecord {
    public int field_1_rectX1;
    public int field_2_rectY1;
    public int field_3_rectX2;
    public int field_4_rectY2;

    public EscherSpgrRecord() {
        options = 1;
        recordId = (short) 0xF009;
    }

    @Override
    protected int fill(byte[] data, int offset, int len) {
        super.fill(data, offset, len);
        // A body shorter than 16 bytes leaves all four fields as they were, zero on a new record.
        if (_body.length >= 16) {
            field_1_rectX1 = LittleEndian.c(_body, 0);
            field_2_rectY1 = LittleEndian.c(_body, 4);
            field_3_rectX2 = LittleEndian.c(_body, 8);
            field_4_rectY2 = LittleEndian.c(_body, 12);
        }
        return len;
    }

    @Override
    protected byte[] body() {
        byte[] b = new byte[16];
        LittleEndian.c(b, 0, field_1_rectX1);
        LittleEndian.c(b, 4, field_2_rectY1);
        LittleEndian.c(b, 8, field_3_rectX2);
        LittleEndian.c(b, 12, field_4_rectY2);
        return b;
    }
}
