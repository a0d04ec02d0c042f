package org.apache.poi.hssf.record;

/**
 * ftEnd: the end of an object's subrecords.
 */
public final class EndSubRecord extends UnknownRecord {
    public static final short sid = 0x00;

    public EndSubRecord() {
        super(sid, new byte[0]);
    }

    public EndSubRecord(RecordInputStream in) {
        super(sid, in.readRemainder());
    }
}
