package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * TEXT: a chart text and where it sits. Kept as read.
 */
public final class TextRecord extends UnknownRecord {
    public static final short sid = 0x1025;
    public int placement;

    public TextRecord(RecordInputStream in) {
        this(in.readRemainder());
    }

    private TextRecord(byte[] data) {
        super(sid, data);
        placement = data.length >= 32 ? LittleEndian.b(data, 28) & 0x0F : 0;
    }

    /** Where a data label sits relative to its point. */
    public int f() {
        return placement;
    }
}
