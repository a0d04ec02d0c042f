/*
 * Keeps the picture-options subrecord as raw bytes.
 */
package org.apache.poi.hssf.record;

/**
 * ftPioGrbit: picture options.
 */
public final class PictFlagsSubRecord extends UnknownRecord {
    public static final short sid = 0x08;

    public PictFlagsSubRecord() {
        // Two zero bytes when made from scratch.
        super(sid, new byte[2]);
    }

    public PictFlagsSubRecord(RecordInputStream in) {
        super(sid, in.readRemainder());
    }
}
