/*
 * Holds a pane's selection: the pane byte, the active cell, the index of the active range and a
 * list of ranges. Reading and writing share one layout: 9 fixed bytes, then 6 bytes per range,
 * with rows as 16-bit values and columns as single bytes. range() returns the first range or falls
 * back to the active cell. range(CellRangeAddressBase) replaces the whole list with one range and
 * resets the index.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.hssf.b.CellRangeAddress;
import org.apache.poi.util.LittleEndianOutput;

/**
 * SELECTION: the active cell and the selected ranges of a pane.
 */
public final class SelectionRecord extends Record {
    public static final short sid = 0x1D;
    public byte field_1_pane = 3;
    public int field_2_row_active_cell;
    public int field_3_col_active_cell;
    public int field_4_active_cell_ref_index;
    public CellRangeAddress[] field_6_refs;

    public SelectionRecord(int row, int col) {
        field_2_row_active_cell = row;
        field_3_col_active_cell = col;
        // A new selection is just that one cell, so field_6_refs has a single entry and ref index
        // 0 points at it.
        field_6_refs = new CellRangeAddress[]{new CellRangeAddress(row, row, col, col)};
    }

    public SelectionRecord(RecordInputStream in) {
        field_1_pane = in.readByte();
        field_2_row_active_cell = in.readUShort();
        field_3_col_active_cell = in.readShort();
        field_4_active_cell_ref_index = in.readShort();
        int count = in.readUShort();
        field_6_refs = new CellRangeAddress[count];
        for (int i = 0; i < count; i++) {
            int firstRow = in.readUShort();
            int lastRow = in.readUShort();
            int firstCol = in.readUByte();
            int lastCol = in.readUByte();
            field_6_refs[i] = new CellRangeAddress(firstRow, lastRow, firstCol, lastCol);
        }
    }

    /** The first selected range (the active cell when there is none). */
    public org.apache.poi.hssf.b.CellRangeAddressBase range() {
        // Falls back to a one-cell range at the active cell when the list is null, empty, or
        // starts with null.
        if (field_6_refs != null && field_6_refs.length > 0 && field_6_refs[0] != null)
            return field_6_refs[0];
        return new org.apache.poi.hssf.b.CellRangeAddressBase(field_2_row_active_cell, field_2_row_active_cell, field_3_col_active_cell, field_3_col_active_cell);
    }

    /** Selects the range, its first cell active. */
    public void range(org.apache.poi.hssf.b.CellRangeAddressBase range) {
        field_2_row_active_cell = range.a;
        field_3_col_active_cell = range.b;
        // The list is replaced by one entry, so the active range index must go back to 0.
        field_4_active_cell_ref_index = 0;
        field_6_refs = new CellRangeAddress[]{new CellRangeAddress(range)};
    }

    @Override
    public short a() {
        return sid;
    }

    @Override
    protected int dataSize() {
        // The 9 bytes are the pane byte plus four shorts (row, column, ref index and count); for
        // example, two ranges give 9 + 12 = 21 bytes.
        return 9 + 6 * field_6_refs.length;
    }

    @Override
    protected void writeData(LittleEndianOutput out) {
        out.writeByte(field_1_pane);
        out.writeShort(field_2_row_active_cell);
        out.writeShort(field_3_col_active_cell);
        out.writeShort(field_4_active_cell_ref_index);
        out.writeShort(field_6_refs.length);
        for (CellRangeAddress ref : field_6_refs) {
            out.writeShort(ref.a);
            out.writeShort(ref.c);
            out.writeByte(ref.b);
            out.writeByte(ref.d);
        }
    }
}
