package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * CHARTFORMAT: a chart group; icrt orders the groups. Kept as read.
 */
public final class ChartFormatRecord extends UnknownRecord {
    public static final short sid = 0x1014;
    public int field6_icrt;

    public ChartFormatRecord(RecordInputStream in) {
        this(in.readRemainder());
    }

    private ChartFormatRecord(byte[] data) {
        super(sid, data);
        field6_icrt = data.length >= 20 ? LittleEndian.b(data, 18) : -1;
    }
}
