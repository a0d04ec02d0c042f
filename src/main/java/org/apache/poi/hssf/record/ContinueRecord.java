package org.apache.poi.hssf.record;

/**
 * CONTINUE: more data of the record before it.
 */
public final class ContinueRecord extends UnknownRecord {
    public static final short sid = 0x3C;

    public ContinueRecord(byte[] data) {
        super(sid, data);
    }
}
