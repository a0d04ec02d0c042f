/*
 * Links a chart text to the object it labels: an anchor id and two link values, read and written
 * as three shorts in the same order.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * OBJECTLINK: what a chart text belongs to (1 title, 2 value axis, 3 category axis, 4 series).
 */
public final class ObjectLinkRecord extends Record {
    public static final short sid = 0x1027;
    public short field_1_anchorId;
    /**
     * Picks the target from the values given in the class comment (1 title up to 4 series).
     */
    public short field_2_link1;
    public short field_3_link2;

    public ObjectLinkRecord() {
    }

    public ObjectLinkRecord(RecordInputStream in) {
        field_1_anchorId = in.readShort();
        field_2_link1 = in.readShort();
        field_3_link2 = in.readShort();
    }

    @Override
    public short a() {
        return sid;
    }

    @Override
    protected int dataSize() {
        // Three shorts.
        return 6;
    }

    @Override
    protected void writeData(LittleEndianOutput out) {
        out.writeShort(field_1_anchorId);
        out.writeShort(field_2_link1);
        out.writeShort(field_3_link2);
    }
}
