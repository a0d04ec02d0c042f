package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * AXIS: a chart axis and its kind (0 category, 1 value, 2 series). Kept as read.
 */
public final class AxisRecord extends UnknownRecord {
    public static final short sid = 0x101D;
    public short field_1_axisType;

    public AxisRecord(RecordInputStream in) {
        this(in.readRemainder());
    }

    private AxisRecord(byte[] data) {
        super(sid, data);
        field_1_axisType = LittleEndian.a(data, 0);
    }
}
