package org.apache.poi.ddf;

import org.apache.poi.util.LittleEndian;

/**
 * A shape's id and flags (0x1 group, 0x2 child, 0x4 patriarch, 0x40 flipped horizontally, 0x80
 * flipped vertically, 0x200 has anchor, 0x800 has shape type); the instance is the shape type.
 */
public class EscherSpRecord extends EscherRecord {
    public int field_1_shapeId;
    public int field_2_flags;
    /** The id the shape had in the file it was read from. */
    public int _original_field_1_shapeId;

    public EscherSpRecord() {
        options = 2;
        recordId = (short) 0xF00A;
    }

    @Override
    protected int fill(byte[] data, int offset, int len) {
        super.fill(data, offset, len);
        if (_body.length >= 8) {
            field_1_shapeId = LittleEndian.c(_body, 0);
            field_2_flags = LittleEndian.c(_body, 4);
        }
        _original_field_1_shapeId = field_1_shapeId;
        return len;
    }

    @Override
    protected byte[] body() {
        byte[] b = new byte[8];
        LittleEndian.c(b, 0, field_1_shapeId);
        LittleEndian.c(b, 4, field_2_flags);
        return b;
    }
}
