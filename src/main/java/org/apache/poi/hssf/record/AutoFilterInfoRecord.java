/*
 * Holds one two-byte count of autofilter columns, read, sized and written as a single short.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * AUTOFILTERINFO: the number of columns of the sheet's autofilter.
 */
public final class AutoFilterInfoRecord extends Record {
    public static final short sid = 0x9D;
    public short field_1_cEntries;

    public AutoFilterInfoRecord() {
    }

    public AutoFilterInfoRecord(RecordInputStream in) {
        field_1_cEntries = in.readShort();
    }

    @Override
    public short a() {
        return sid;
    }

    @Override
    protected int dataSize() {
        return 2;
    }

    @Override
    protected void writeData(LittleEndianOutput out) {
        out.writeShort(field_1_cEntries);
    }

    /**
     * The cast keeps only the low 16 bits, so counts above 32767 come out negative.
     */
    public void a(int entries) {
        field_1_cEntries = (short) entries;
    }
}
