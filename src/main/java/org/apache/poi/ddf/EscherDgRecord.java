/*
 * Holds a drawing's shape count and last shape id as two ints at body offsets 0 and 4. fill reads
 * them only from a body of at least 8 bytes, and body always writes exactly 8 bytes, dropping any
 * extra ones.
 */
package org.apache.poi.ddf;

import org.apache.poi.util.LittleEndian;

/**
 * A drawing's shape count and last shape id; the instance is the drawing id.
 */
public class EscherDgRecord extends EscherRecord {
    public int field_1_numShapes;
    public int field_2_lastMSOSPID;

    public EscherDgRecord() {
        options = 0;
        recordId = (short) 0xF008;
    }

    @Override
    protected int fill(byte[] data, int offset, int len) {
        super.fill(data, offset, len);
        if (_body.length >= 8) {
            field_1_numShapes = LittleEndian.c(_body, 0);
            field_2_lastMSOSPID = LittleEndian.c(_body, 4);
        }
        return len;
    }

    @Override
    protected byte[] body() {
        byte[] b = new byte[8];
        LittleEndian.c(b, 0, field_1_numShapes);
        LittleEndian.c(b, 4, field_2_lastMSOSPID);
        return b;
    }
}
