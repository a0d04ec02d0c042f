/*
 * Holds one two-byte field telling which axis line the following format is for; reading, sizing
 * and writing all handle just that field, so the body is always two bytes.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * AXISLINE: which line of an axis the following format is for.
 */
public final class AxisLineFormatRecord extends Record {
    public static final short sid = 0x1021;
    public short field_1_axisType;

    public AxisLineFormatRecord() {
    }

    public AxisLineFormatRecord(RecordInputStream in) {
        field_1_axisType = in.readShort();
    }

    @Override
    public short a() {
        return sid;
    }

    @Override
    protected int dataSize() {
        return 2;
    }

    @Override
    protected void writeData(LittleEndianOutput out) {
        out.writeShort(field_1_axisType);
    }
}
