/*
 * Marks a sheet as filtered by its mere presence: it carries no data, so reading consumes nothing
 * and writing emits nothing.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * FILTERMODE: the sheet has a filtered range.
 */
public final class FilterModeRecord extends Record {
    public static final short sid = 0x9B;

    public FilterModeRecord() {
    }

    public FilterModeRecord(RecordInputStream in) {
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
