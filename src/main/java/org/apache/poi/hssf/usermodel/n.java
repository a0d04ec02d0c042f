package org.apache.poi.hssf.usermodel;

import org.apache.poi.hssf.record.ExtendedFormatRecord;

/**
 * A cell style: a cell format (XF record) of the workbook and its index.
 */
public class n {
    protected final ax workbook;
    protected final short index;
    protected final ExtendedFormatRecord record;

    public n(ax workbook, short index, ExtendedFormatRecord record) {
        this.workbook = workbook;
        this.index = index;
        this.record = record;
    }

    /** The style's index. */
    public short a() {
        return index;
    }

    /** The style's format record. */
    public ExtendedFormatRecord G() {
        return record;
    }
}
