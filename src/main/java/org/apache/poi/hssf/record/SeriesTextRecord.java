package org.apache.poi.hssf.record;

/**
 * SERIESTEXT: the text of a chart title, axis or series name. Kept as read.
 */
public final class SeriesTextRecord extends UnknownRecord {
    public static final short sid = 0x100D;
    public String field_4_text;

    public SeriesTextRecord(RecordInputStream in) {
        this(in.readRemainder());
    }

    private SeriesTextRecord(byte[] data) {
        super(sid, data);
        RecordInputStream in = new RecordInputStream(sid, data);
        in.readUShort();
        field_4_text = data.length > 2 ? in.readShortString() : "";
    }
}
