/*
 * Holds a cell whose text is an index into the shared string table. It reads and writes the row,
 * column, format index and a 4-byte index as 10 bytes. The cell-value interface methods get and
 * set the first three fields, and h() returns an independent copy of all four.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndianOutput;

/**
 * LABELSST: a cell holding a string of the shared string table.
 */
public final class LabelSSTRecord extends Record implements CellValueRecordInterface {
    public static final short sid = 0xFD;
    public int field_1_row;
    public short field_2_col;
    public short field_3_xf_index;
    public int field_4_sst_index;

    public LabelSSTRecord() {
    }

    public LabelSSTRecord(RecordInputStream in) {
        field_1_row = in.readUShort();
        field_2_col = in.readShort();
        field_3_xf_index = in.readShort();
        // The index is a full int, unlike the 2-byte cell fields before it.
        field_4_sst_index = in.readInt();
    }

    @Override
    public short a() {
        return sid;
    }

    @Override
    protected int dataSize() {
        return 10;
    }

    @Override
    protected void writeData(LittleEndianOutput out) {
        out.writeShort(field_1_row);
        out.writeShort(field_2_col);
        out.writeShort(field_3_xf_index);
        out.writeInt(field_4_sst_index);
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
        return field_3_xf_index;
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
        field_3_xf_index = xfIndex;
    }

    @Override
    public LabelSSTRecord h() {
        LabelSSTRecord r = new LabelSSTRecord();
        r.field_1_row = field_1_row;
        r.field_2_col = field_2_col;
        r.field_3_xf_index = field_3_xf_index;
        r.field_4_sst_index = field_4_sst_index;
        return r;
    }
}
