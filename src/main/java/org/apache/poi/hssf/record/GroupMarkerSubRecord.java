/*
 * Keeps the group-marker sub-record as opaque bytes: 2 zero bytes when created, or whatever
 * remains when read.
 */
package org.apache.poi.hssf.record;

/**
 * ftGmo: the object is a group.
 */
public final class GroupMarkerSubRecord extends UnknownRecord {
    public static final short sid = 0x06;

    public GroupMarkerSubRecord() {
        super(sid, new byte[2]);
    }

    public GroupMarkerSubRecord(RecordInputStream in) {
        super(sid, in.readRemainder());
    }
}
