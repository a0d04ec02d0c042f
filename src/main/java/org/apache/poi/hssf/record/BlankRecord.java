/*
 * Holds a cell with no value as a six-byte body of row, column and format index. The cell value
 * interface methods read and set these three fields, and h builds a separate record holding the
 * same three values.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * BLANK: an empty cell with a format.
 */
public final class BlankRecord extends Record implements CellValueRecordInterface {
    public static final short sid = 0x201;
    public int field_1_row;
    public short field_2_col;
    public short field_3_xf;

    public BlankRecord() {
    }

    public BlankRecord(RecordInputStream in) {
        // The row is read unsigned, so rows up to 65535 stay positive in the int field.
        field_1_row = in.readUShort();
        field_2_col = in.readShort();
        field_3_xf = in.readShort();
    }

    @Override
    public short a() {
        return sid;
    }

    @Override
    protected int dataSize() {
        return 6;
    }

    @Override
    protected void writeData(LittleEndianOutput out) {
        out.writeShort(field_1_row);
        out.writeShort(field_2_col);
        out.writeShort(field_3_xf);
    }

    @Override
    public int e() {
        return field_1_row;
    }

    @Override
    public short f() {
        return field_2_col;
    }

    @Override
    public short g() {
        return field_3_xf;
    }

    @Override
    public void a(int row) {
        field_1_row = row;
    }

    @Override
    public void b(short column) {
        field_2_col = column;
    }

    @Override
    public void a(short xfIndex) {
        field_3_xf = xfIndex;
    }

    @Override
    public BlankRecord h() {
        // A new record, so changing the copy's row, column or format leaves this one as it was.
        BlankRecord r = new BlankRecord();
        r.field_1_row = field_1_row;
        r.field_2_col = field_2_col;
        r.field_3_xf = field_3_xf;
        return r;
    }
}
