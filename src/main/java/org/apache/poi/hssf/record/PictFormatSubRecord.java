/*
 * Keeps the clipboard-format subrecord as raw bytes.
 */
package org.apache.poi.hssf.record;

/**
 * ftCf: the picture's clipboard format (2: bitmap).
 */
public final class PictFormatSubRecord extends UnknownRecord {
    public static final short sid = 0x07;

    public PictFormatSubRecord() {
        // Little-endian 2: the bitmap format.
        super(sid, new byte[]{2, 0});
    }

    public PictFormatSubRecord(RecordInputStream in) {
        super(sid, in.readRemainder());
    }
}
