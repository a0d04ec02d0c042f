/*
 * Reads and writes a picture-store entry. fill lets the base class copy the body, then unpacks its
 * first 32 bytes into the public fields and keeps everything after them in rest. body packs the
 * fields back at the same offsets and appends rest, so a round trip keeps the bytes that are not
 * modelled.
 */
package org.apache.poi.ddf;

import org.apache.poi.util.LittleEndian;

/**
 * An entry of the picture store: the picture's types, digest, size, reference count and offset
 * in the pictures stream.
 */
public class EscherBSERecord extends EscherRecord {
    public byte field_1_blipTypeWin32;
    public byte field_2_blipTypeMacOS;
    public byte[] field_3_uid = new byte[16];
    public short field_4_tag = 0xFF;
    public int field_5_size;
    public int field_6_ref;
    public int field_7_offset;
    private byte[] rest = new byte[4];

    public EscherBSERecord() {
        options = 2;
        recordId = (short) 0xF007;
    }

    @Override
    protected int fill(byte[] data, int offset, int len) {
        super.fill(data, offset, len);
        // A body shorter than 36 bytes leaves every field at its default. body() still writes 32
        // bytes plus rest, which is four zero bytes by default, so such a record is written back
        // as 36 bytes.
        if (_body.length >= 36) {
            field_1_blipTypeWin32 = _body[0];
            field_2_blipTypeMacOS = _body[1];
            System.arraycopy(_body, 2, field_3_uid, 0, 16);
            field_4_tag = LittleEndian.a(_body, 18);
            field_5_size = LittleEndian.c(_body, 20);
            field_6_ref = LittleEndian.c(_body, 24);
            field_7_offset = LittleEndian.c(_body, 28);
            rest = new byte[_body.length - 32];
            System.arraycopy(_body, 32, rest, 0, rest.length);
        }
        return len;
    }

    @Override
    protected byte[] body() {
        byte[] b = new byte[32 + rest.length];
        b[0] = field_1_blipTypeWin32;
        b[1] = field_2_blipTypeMacOS;
        System.arraycopy(field_3_uid, 0, b, 2, 16);
        LittleEndian.a(b, 18, field_4_tag);
        LittleEndian.c(b, 20, field_5_size);
        LittleEndian.c(b, 24, field_6_ref);
        LittleEndian.c(b, 28, field_7_offset);
        System.arraycopy(rest, 0, b, 32, rest.length);
        return b;
    }
}
