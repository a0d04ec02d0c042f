package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * BRAI: where a series gets its name (0), values (1) or categories (2): typed in or a cell range. Kept as read.
 */
public final class AIRecord extends UnknownRecord {
    public static final short sid = 0x1051;
    public byte m_linkType;
    public byte m_refType;
    public int m_rpnLen;
    public byte[] m_rpn;

    public AIRecord(RecordInputStream in) {
        this(in.readRemainder());
    }

    private AIRecord(byte[] data) {
        super(sid, data);
        m_linkType = data[0];
        m_refType = data[1];
        m_rpnLen = LittleEndian.b(data, 6);
        m_rpn = java.util.Arrays.copyOfRange(data, 8, Math.min(data.length, 8 + m_rpnLen));
    }
}
