package org.apache.poi.hssf.record;

import org.apache.poi.hssf.a.InternalWorkbook;

/**
 * A record or a group of records of a BIFF8 stream, as kept in a sheet's record list.
 */
public abstract class RecordBase {

    /** Writes the record(s) at offset of data; returns the number of bytes written. */
    public abstract int a(int offset, byte[] data, InternalWorkbook context);

    /** The number of bytes a(...) writes. */
    public abstract int b();
}
