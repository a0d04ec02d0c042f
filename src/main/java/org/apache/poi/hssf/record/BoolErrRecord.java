/*
 * Holds a cell that is either a boolean or an error code as an eight-byte body: row, column,
 * format index, a value byte and an error flag byte. The flag decides how the value byte is meant:
 * isError tells which, and i reads the value as a boolean. The cell value interface methods get
 * and set position and format, and h copies all five fields into a new record.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * BOOLERR: a cell holding TRUE/FALSE or an error value (#NULL! 0, #DIV/0! 7, #VALUE! 15, #REF! 23,
 * #NAME? 29, #NUM! 36, #N/A 42).
 */
public final class BoolErrRecord extends Record implements CellValueRecordInterface {
    public static final short sid = 0x205;
    public int field_1_row;
    public short field_2_column;
    public short field_3_xf_index;
    public byte field_4_bBoolErr;
    public byte field_5_fError;

    public BoolErrRecord() {
    }

    public BoolErrRecord(RecordInputStream in) {
        field_1_row = in.readUShort();
        field_2_column = in.readShort();
        field_3_xf_index = in.readShort();
        field_4_bBoolErr = in.readByte();
        field_5_fError = in.readByte();
    }

    /** The boolean value. */
    public boolean i() {
        // Any nonzero byte reads as true, so the result means a boolean only when isError is
        // false; with the flag set, a value byte of 7 stands for #DIV/0!.
        return field_4_bBoolErr != 0;
    }

    public boolean isError() {
        // Any nonzero flag byte counts as an error.
        return field_5_fError != 0;
    }

    @Override
    public short a() {
        return sid;
    }

    @Override
    protected int dataSize() {
        // 2 + 2 + 2 bytes for row, column and format index, plus one byte each for the value and
        // the flag.
        return 8;
    }

    @Override
    protected void writeData(LittleEndianOutput out) {
        out.writeShort(field_1_row);
        out.writeShort(field_2_column);
        out.writeShort(field_3_xf_index);
        out.writeByte(field_4_bBoolErr);
        out.writeByte(field_5_fError);
    }

    @Override
    public int e() {
        return field_1_row;
    }

    @Override
    public short f() {
        return field_2_column;
    }

    @Override
    public short g() {
        return field_3_xf_index;
    }

    @Override
    public void a(int row) {
        field_1_row = row;
    }

    @Override
    public void b(short column) {
        field_2_column = column;
    }

    @Override
    public void a(short xfIndex) {
        field_3_xf_index = xfIndex;
    }

    @Override
    public BoolErrRecord h() {
        BoolErrRecord r = new BoolErrRecord();
        r.field_1_row = field_1_row;
        r.field_2_column = field_2_column;
        r.field_3_xf_index = field_3_xf_index;
        r.field_4_bBoolErr = field_4_bBoolErr;
        r.field_5_fError = field_5_fError;
        return r;
    }
}
