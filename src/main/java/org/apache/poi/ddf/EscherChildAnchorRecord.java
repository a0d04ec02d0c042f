/*
 * Holds a child anchor as four ints. fill lets the base class copy the body and then reads the
 * corners from offsets 0, 4, 8 and 12. body writes them back to a fresh 16-byte array.
 */
package org.apache.poi.ddf;

import org.apache.poi.util.LittleEndian;

/**
 * The anchor of a shape in its group's coordinate space.
 */
public class EscherChildAnchorRecord extends EscherRecord {
    public int field_1_dx1;
    public int field_2_dy1;
    public int field_3_dx2;
    public int field_4_dy2;

    public EscherChildAnchorRecord() {
        options = 0;
        recordId = (short) 0xF00F;
    }

    @Override
    protected int fill(byte[] data, int offset, int len) {
        super.fill(data, offset, len);
        // A body under 16 bytes keeps every field at zero and is still written back as 16 bytes.
        if (_body.length >= 16) {
            field_1_dx1 = LittleEndian.c(_body, 0);
            field_2_dy1 = LittleEndian.c(_body, 4);
            field_3_dx2 = LittleEndian.c(_body, 8);
            field_4_dy2 = LittleEndian.c(_body, 12);
        }
        return len;
    }

    @Override
    protected byte[] body() {
        byte[] b = new byte[16];
        LittleEndian.c(b, 0, field_1_dx1);
        LittleEndian.c(b, 4, field_2_dy1);
        LittleEndian.c(b, 8, field_3_dx2);
        LittleEndian.c(b, 12, field_4_dy2);
        return b;
    }
}
