package org.apache.poi.hssf.record;

/**
 * MSODRAWINGGROUP: the workbook's drawing group (shared drawing settings and the pictures), kept as read.
 */
public final class DrawingGroupRecord extends UnknownRecord {
    public static final short sid = 0xEB;

    public DrawingGroupRecord(RecordInputStream in) {
        super(sid, in.readRemainder());
    }
}
