/*
 * Reads and writes the header of a conditional format: the rule count, a recalculation field, one
 * enclosing range and a list of ranges. readRange and writeRange handle each eight-byte range and
 * are package-visible for other records that store ranges the same way. The rule count is stored
 * as given, apart from the rules that follow, while the range count is always written from the
 * list's size.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.hssf.b.CellRangeAddress;
import org.apache.poi.hssf.b.CellRangeList;
import org.apache.poi.util.LittleEndianOutput;

/**
 * CFHEADER: a conditional format's number of rules and the ranges it applies to; the rules follow.
 */
public final class CFHeaderRecord extends Record {
    public static final short sid = 0x1B0;
    public int field_1_numcf;
    public int field_2_need_recalculation;
    public CellRangeAddress field_3_enclosing_cell_range;
    public final CellRangeList field_4_cell_ranges = new CellRangeList();

    public CFHeaderRecord(int rules, CellRangeAddress enclosing) {
        field_1_numcf = rules;
        field_3_enclosing_cell_range = enclosing;
    }

    public CFHeaderRecord(RecordInputStream in) {
        field_1_numcf = in.readUShort();
        field_2_need_recalculation = in.readUShort();
        field_3_enclosing_cell_range = readRange(in);
        // The number of ranges comes just before them, each one eight bytes.
        int count = in.readUShort();
        for (int k = 0; k < count; k++)
            field_4_cell_ranges.a.add(readRange(in));
    }

    static CellRangeAddress readRange(RecordInputStream in) {
        int firstRow = in.readUShort();
        int lastRow = in.readUShort();
        int firstCol = in.readUShort();
        int lastCol = in.readUShort();
        return new CellRangeAddress(firstRow, lastRow, firstCol, lastCol);
    }

    static void writeRange(LittleEndianOutput out, CellRangeAddress range) {
        out.writeShort(range.a);
        out.writeShort(range.c);
        out.writeShort(range.b);
        out.writeShort(range.d);
    }

    @Override
    public short a() {
        return sid;
    }

    @Override
    protected int dataSize() {
        // 2 for the rule count, 2 for recalculation, 8 for the enclosing range and 2 for the range
        // count, then 8 per range: two ranges give 14 + 16 = 30.
        return 14 + 8 * field_4_cell_ranges.a.size();
    }

    @Override
    protected void writeData(LittleEndianOutput out) {
        out.writeShort(field_1_numcf);
        out.writeShort(field_2_need_recalculation);
        writeRange(out, field_3_enclosing_cell_range);
        // Taken from the list, so ranges added after reading are counted and written.
        out.writeShort(field_4_cell_ranges.a.size());
        for (CellRangeAddress range : field_4_cell_ranges.a)
            writeRange(out, range);
    }
}
