/*
 * Holds an object's common data as three 16-bit fields followed by three 32-bit reserved fields.
 * The fields are read and written in the same order, and the reserved fields are kept so they come
 * back unchanged.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * ftCmo: the kind of a drawing object (5 chart, 6 text box, 8 picture, 25 comment, ...), its id and flags.
 */
public final class CommonObjectDataSubRecord extends Record {
    public static final short sid = 0x15;
    public short field_1_objectType;
    public short field_2_objectId;
    public short field_3_option;
    public int field_4_reserved1;
    public int field_5_reserved2;
    public int field_6_reserved3;

    public CommonObjectDataSubRecord() {
    }

    public CommonObjectDataSubRecord(RecordInputStream in) {
        field_1_objectType = in.readShort();
        field_2_objectId = in.readShort();
        field_3_option = in.readShort();
        field_4_reserved1 = in.readInt();
        field_5_reserved2 = in.readInt();
        field_6_reserved3 = in.readInt();
    }

    @Override
    public short a() {
        return sid;
    }

    @Override
    protected int dataSize() {
        // Three shorts and three ints make 18 bytes.
        return 18;
    }

    @Override
    protected void writeData(LittleEndianOutput out) {
        out.writeShort(field_1_objectType);
        out.writeShort(field_2_objectId);
        out.writeShort(field_3_option);
        out.writeInt(field_4_reserved1);
        out.writeInt(field_5_reserved2);
        out.writeInt(field_6_reserved3);
    }
}
