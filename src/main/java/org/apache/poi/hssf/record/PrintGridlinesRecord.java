/*
 * Stores whether gridlines print as a 16-bit value; a(boolean) writes only 1 or 0.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * PRINTGRIDLINES: whether gridlines are printed.
 */
public final class PrintGridlinesRecord extends Record {
    public static final short sid = 0x2B;
    public short field_1_print_gridlines;

    public PrintGridlinesRecord() {
    }

    public PrintGridlinesRecord(RecordInputStream in) {
        field_1_print_gridlines = in.readShort();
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
        out.writeShort(field_1_print_gridlines);
    }

    public void a(boolean print) {
        // Stored as 1 or 0; other values read from a file are kept until this is called.
        field_1_print_gridlines = (short) (print ? 1 : 0);
    }
}
