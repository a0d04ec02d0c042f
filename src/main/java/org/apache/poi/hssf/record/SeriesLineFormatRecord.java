package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * LINEFORMAT: a chart line: colour, pattern, weight, automatic flag. Kept as read.
 */
public final class SeriesLineFormatRecord extends UnknownRecord {
    public static final short sid = 0x1007;
    public int field_1_color;
    public short field_2_pattern;
    public short field_3_weight;
    public short m_flags;

    public SeriesLineFormatRecord(RecordInputStream in) {
        this(in.readRemainder());
    }

    private SeriesLineFormatRecord(byte[] data) {
        super(sid, data);
        field_1_color = LittleEndian.c(data, 0);
        field_2_pattern = LittleEndian.a(data, 4);
        field_3_weight = LittleEndian.a(data, 6);
        m_flags = LittleEndian.a(data, 8);
    }

    /** The line colour (BIFF byte order). */
    public int f() {
        return field_1_color;
    }
}
