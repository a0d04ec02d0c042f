/*
 * Stores whether row and column headings print as one short, read and written as is.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * PRINTHEADERS: whether row and column headings are printed.
 */
public final class PrintHeadersRecord extends Record {
    public static final short sid = 0x2A;
    public short field_1_print_headers;

    public PrintHeadersRecord() {
    }

    public PrintHeadersRecord(RecordInputStream in) {
        field_1_print_headers = in.readShort();
    }

    @Override
    public short a() {
        return sid;
    }

    @Override
    protected int dataSize() {
        // One short.
        return 2;
    }

    @Override
    protected void writeData(LittleEndianOutput out) {
        out.writeShort(field_1_print_headers);
    }
}
