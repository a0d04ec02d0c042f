package org.apache.poi.hssf.record;

/**
 * MSODRAWING as read: a part of the sheet's drawing (Office drawing records), with any CONTINUE data joined.
 */
public class DrawingRecord extends UnknownRecord {
    public static final short sid = 0xEC;

    public DrawingRecord(RecordInputStream in) {
        super(sid, in.readRemainder());
    }

    protected DrawingRecord(byte[] data) {
        super(sid, data);
    }
}
