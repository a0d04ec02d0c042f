package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * AREAFORMAT: the fill of a chart area: colours, pattern, automatic flag. Kept as read.
 */
public final class AreaFormatRecord extends UnknownRecord {
    public static final short sid = 0x100A;
    public int field_1_foregroundColor;
    public int field_2_backgroundColor;
    public short field_3_pattern;
    public short field_4_formatFlags;
    public short field_5_forecolorIndex;
    public short field_6_backcolorIndex;

    public AreaFormatRecord(RecordInputStream in) {
        this(in.readRemainder());
    }

    private AreaFormatRecord(byte[] data) {
        super(sid, data);
        field_1_foregroundColor = LittleEndian.c(data, 0);
        field_2_backgroundColor = LittleEndian.c(data, 4);
        field_3_pattern = LittleEndian.a(data, 8);
        field_4_formatFlags = LittleEndian.a(data, 10);
        field_5_forecolorIndex = data.length >= 14 ? LittleEndian.a(data, 12) : 0;
        field_6_backcolorIndex = data.length >= 16 ? LittleEndian.a(data, 14) : 0;
    }

    /** The foreground colour (BIFF byte order). */
    public int e() {
        return field_1_foregroundColor;
    }

    /** Whether the fill is automatic. */
    public boolean f() {
        return (field_4_formatFlags & 1) != 0;
    }
}
