package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * CHART: the position and size of a chart, in points as 16.16 fixed point.
 */
public final class ChartRecord extends Record {
    public static final short sid = 0x1002;
    public int field_1_x;
    public int field_2_y;
    public int field_3_width;
    public int field_4_height;

    public ChartRecord() {
    }

    public ChartRecord(RecordInputStream in) {
        field_1_x = in.readInt();
        field_2_y = in.readInt();
        field_3_width = in.readInt();
        field_4_height = in.readInt();
    }

    @Override
    public short a() {
        return sid;
    }

    @Override
    protected int dataSize() {
        return 16;
    }

    @Override
    protected void writeData(LittleEndianOutput out) {
        out.writeInt(field_1_x);
        out.writeInt(field_2_y);
        out.writeInt(field_3_width);
        out.writeInt(field_4_height);
    }

    /** A 16.16 fixed point value as a float. */
    public static float a(int fixed) {
        return fixed / 65536f;
    }
}
