/*
 * Parses a drawing object's chain of subrecords, each a 2-byte type (ft) and 2-byte length (cb),
 * into typed or unknown records, stopping at an all-zero header. Each parsed subrecord, and any
 * added later, goes through a(Record), which takes the object's id and type from ftCmo. On output
 * each subrecord writes its own 4-byte header, and the whole data is padded with zeros to a
 * multiple of 4.
 */
package org.apache.poi.hssf.record;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.util.LittleEndianOutput;

/**
 * OBJ: a drawing object's subrecords, the first of which (ftCmo) names its kind and id.
 */
public final class ObjRecord extends Record {
    public static final short sid = 0x5D;
    public final List<Record> subrecords = new ArrayList<>();
    public int objID = -1;
    public int objType = -1;
    /** The object is a comment (its text follows in a TXO record). */
    public boolean m_bHasComment;

    public ObjRecord() {
    }

    public ObjRecord(RecordInputStream in) {
        // A subrecord header needs 4 bytes; a shorter tail is left unread.
        while (in.remaining() >= 4) {
            int ft = in.readUShort();
            int cb = in.readUShort();
            // ft 0 with cb 0 ends the list.
            if (ft == 0 && cb == 0) {
                subrecords.add(new EndSubRecord());
                break;
            }
            // ftLbsData gives no reliable length: it runs to the end
            int length = ft == 0x13 ? in.remaining() : Math.min(cb, in.remaining());
            // A cb larger than the bytes left is cut down to them, so readBytes cannot fail here.
            RecordInputStream sub = new RecordInputStream(ft, in.readBytes(length));
            Record r;
            if (ft == CommonObjectDataSubRecord.sid)
                r = new CommonObjectDataSubRecord(sub);
            else if (ft == GroupMarkerSubRecord.sid)
                r = new GroupMarkerSubRecord(sub);
            else if (ft == PictFormatSubRecord.sid)
                r = new PictFormatSubRecord(sub);
            else if (ft == PictFlagsSubRecord.sid)
                r = new PictFlagsSubRecord(sub);
            else
                r = new UnknownRecord(ft, sub.readRemainder());
            // Going through a(r) lets an ftCmo set objID, objType and m_bHasComment.
            a(r);
        }
    }

    /** Adds a subrecord. */
    public void a(Record subrecord) {
        subrecords.add(subrecord);
        if (subrecord instanceof CommonObjectDataSubRecord) {
            CommonObjectDataSubRecord cmo = (CommonObjectDataSubRecord) subrecord;
            objID = cmo.field_2_objectId;
            objType = cmo.field_1_objectType;
            // Object type 25 marks a comment; every other type clears the flag.
            m_bHasComment = objType == 25;
        }
    }

    @Override
    public short a() {
        return sid;
    }

    @Override
    protected int dataSize() {
        int size = 0;
        for (Record r : subrecords)
            size += r.b();
        // r.b() counts each subrecord's header too, matching what writeData writes; 26 bytes round
        // up to 28.
        return size + (size % 4 == 0 ? 0 : 4 - size % 4);
    }

    @Override
    protected void writeData(LittleEndianOutput out) {
        int size = 0;
        for (Record r : subrecords) {
            // toByteArray includes the sid and length header, which here act as the ft and cb.
            byte[] data = r.toByteArray();
            out.write(data);
            size += data.length;
        }
        for (; size % 4 != 0; size++)
            out.writeByte(0);
    }
}
