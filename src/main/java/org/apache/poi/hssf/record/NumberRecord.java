/*
 * A numeric cell: row, column, format index (xf) and an IEEE double, with accessors for the
 * cell-value interface and a copy method. fromRK lets the factory turn compact RK cells into this
 * same record, so later code sees only NUMBER cells.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * NUMBER: a cell holding a floating point number.
 */
public final class NumberRecord extends Record implements CellValueRecordInterface {
    public static final short sid = 0x203;
    public int field_1_row;
    public short field_2_col;
    public short field_3_xf;
    public double field_4_value;

    public NumberRecord() {
    }

    public NumberRecord(RecordInputStream in) {
        // Read unsigned into an int so rows above 32767 stay positive; writeShort stores the low
        // 16 bits back.
        field_1_row = in.readUShort();
        field_2_col = in.readShort();
        field_3_xf = in.readShort();
        field_4_value = in.readDouble();
    }

    @Override
    public short a() {
        return sid;
    }

    @Override
    protected int dataSize() {
        // Three shorts (6 bytes) and one double (8 bytes).
        return 14;
    }

    @Override
    protected void writeData(LittleEndianOutput out) {
        out.writeShort(field_1_row);
        out.writeShort(field_2_col);
        out.writeShort(field_3_xf);
        out.writeDouble(field_4_value);
    }

    public static NumberRecord fromRK(int row, int col, int xf, int rk) {
        NumberRecord r = new NumberRecord();
        r.field_1_row = row;
        r.field_2_col = (short) col;
        r.field_3_xf = (short) xf;
        // Bit 1 set: the upper 30 bits are a signed integer (the arithmetic shift keeps the sign).
        // Otherwise they are the high 32 bits of a double whose low 32 bits are zero. For example
        // rk = 502 has bit 1 set and gives 502 >> 2 = 125.
        double value = (rk & 2) != 0 ? (double) (rk >> 2) : Double.longBitsToDouble(((long) (rk & 0xFFFFFFFC)) << 32);
        // Bit 0 divides by 100: rk = 503 gives 125 / 100 = 1.25.
        r.field_4_value = (rk & 1) != 0 ? value / 100 : value;
        return r;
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
    public NumberRecord h() {
        // Every field is a primitive, so this copy shares nothing with the original.
        NumberRecord r = new NumberRecord();
        r.field_1_row = field_1_row;
        r.field_2_col = field_2_col;
        r.field_3_xf = field_3_xf;
        r.field_4_value = field_4_value;
        return r;
    }
}
