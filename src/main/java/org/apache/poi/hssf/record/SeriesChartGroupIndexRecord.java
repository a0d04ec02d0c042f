/*
 * Holds the SERTOCRT chart group index as one 16-bit field, read from the stream and written back
 * as two bytes; a new record starts at index 0.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * SERTOCRT: the chart group of a series.
 */
public final class SeriesChartGroupIndexRecord extends Record {
    public static final short sid = 0x1045;
    public short field_1_chartGroupIndex;

    public SeriesChartGroupIndexRecord() {
    }

    public SeriesChartGroupIndexRecord(RecordInputStream in) {
        field_1_chartGroupIndex = in.readShort();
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
        out.writeShort(field_1_chartGroupIndex);
    }
}
