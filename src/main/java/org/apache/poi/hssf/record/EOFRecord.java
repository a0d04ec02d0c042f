package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * EOF: the end of a substream.
 */
public final class EOFRecord extends Record {
    public static final short sid = 0x0A;
    /** The one instance; the record has no data. */
    public static final EOFRecord a = new EOFRecord();

    private EOFRecord() {
    }

    @Override
    public short a() {
        return sid;
    }

    @Override
    protected int dataSize() {
        return 0;
    }

    @Override
    protected void writeData(LittleEndianOutput out) {
    }
}
