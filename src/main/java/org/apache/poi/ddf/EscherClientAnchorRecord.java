/*
 * Reads four anchor values whose width depends on the body length: 4-byte values when the body has
 * at least 16 bytes, 2-byte values otherwise. body writes the short form unless the record was
 * read wide or a value no longer fits in a short.
 */
package org.apache.poi.ddf;

import org.apache.poi.util.LittleEndian;

/**
 * A shape's anchor on its sheet, in master units: top (field_1_flag), left (field_2_col1), right
 * (field_3_dx1) and bottom (field_4_row1), stored as four shorts or four ints.
 */
public class EscherClientAnchorRecord extends EscherRecord {
    public int field_1_flag;
    public int field_2_col1;
    public int field_3_dx1;
    public int field_4_row1;
    private boolean wide;

    public EscherClientAnchorRecord() {
        recordId = (short) 0xF010;
    }

    @Override
    protected int fill(byte[] data, int offset, int len) {
        super.fill(data, offset, len);
        // Width is decided by length alone, so a body of 8 to 15 bytes is read as shorts, and any
        // bytes past the eighth are dropped on writing.
        wide = _body.length >= 16;
        int size = wide ? 4 : 2;
        if (_body.length >= 4 * size) {
            int[] v = new int[4];
            for (int i = 0; i < 4; i++) v[i] = wide ? LittleEndian.c(_body, 4 * i) : LittleEndian.a(_body, 2 * i);
            field_1_flag = v[0];
            field_2_col1 = v[1];
            field_3_dx1 = v[2];
            field_4_row1 = v[3];
        }
        return len;
    }

    @Override
    protected byte[] body() {
        int[] v = {field_1_flag, field_2_col1, field_3_dx1, field_4_row1};
        boolean w = wide;
        // For example, if field_3_dx1 = 40000, which exceeds 32767, all four values are written as
        // ints and the body becomes 16 bytes.
        for (int x : v) w |= x > Short.MAX_VALUE || x < Short.MIN_VALUE;
        byte[] b = new byte[w ? 16 : 8];
        for (int i = 0; i < 4; i++) {
            if (w) LittleEndian.c(b, 4 * i, v[i]);
            else LittleEndian.a(b, 2 * i, (short) v[i]);
        }
        return b;
    }
}
