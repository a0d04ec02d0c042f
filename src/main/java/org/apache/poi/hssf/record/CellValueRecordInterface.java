package org.apache.poi.hssf.record;

/**
 * A cell's record: its row, column and format index, whatever its value.
 */
public interface CellValueRecordInterface {

    /** The row. */
    int e();

    /** The column. */
    short f();

    /** The format (XF) index. */
    short g();

    /** Sets the row. */
    void a(int row);

    /** Sets the column. */
    void b(short column);

    /** Sets the format index. */
    void a(short xfIndex);

    /** A copy. */
    CellValueRecordInterface h();
}
