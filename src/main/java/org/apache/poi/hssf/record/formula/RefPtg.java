/*
 * Reads, writes and renders a 5-byte single-cell token made of the token byte, a 16-bit row and a
 * 16-bit column word. The top two bits of the column word hold the relative flags. When offsets is
 * set, the relative parts are signed distances from the formula's own cell. resolve turns such a
 * token into a plain one, and write chooses sidN or sid to match.
 */
package org.apache.poi.hssf.record.formula;

import org.apache.poi.hssf.b.CellRangeAddressBase;
import org.apache.poi.hssf.record.RecordInputStream;
import org.apache.poi.util.LittleEndianOutput;

/**
 * A reference to one cell of the formula's sheet, each part relative ($-less) or absolute.
 */
public class RefPtg extends Ptg {
    public static final int sid = 0x24;
    public static final int sidErr = 0x2A;
    public static final int sidN = 0x2C;
    public int row;
    public int column;
    public boolean rowRelative = true;
    public boolean columnRelative = true;
    /** The row and column are offsets from the cell the formula is in (shared formulas). */
    public boolean offsets;

    public RefPtg(int row, int column, boolean rowRelative, boolean columnRelative) {
        this.row = row;
        this.column = column;
        this.rowRelative = rowRelative;
        this.columnRelative = columnRelative;
    }

    RefPtg(RecordInputStream in) {
        readRef(in);
    }

    RefPtg(RecordInputStream in, boolean offsets) {
        // This is set before readRef runs, because readRef checks it to decide whether the
        // relative parts are read as signed offsets.
        this.offsets = offsets;
        readRef(in);
    }

    protected RefPtg() {
    }

    protected final void readRef(RecordInputStream in) {
        int r = in.readUShort();
        int c = in.readUShort();
        // Bit 15 marks a relative row and bit 14 a relative column. Only the low 14 bits are kept
        // as the column.
        rowRelative = (c & 0x8000) != 0;
        columnRelative = (c & 0x4000) != 0;
        column = c & 0x3FFF;
        row = r;
        // Offsets are signed: a row word of 0xFFFF becomes -1. The byte cast keeps only the low
        // byte of the column word, which drops the flag bits, so a low byte of 0xFE becomes -2.
        if (offsets) {
            if (rowRelative)
                row = (short) r;
            if (columnRelative)
                column = (byte) c;
        }
    }

    protected final void writeRef(LittleEndianOutput out) {
        out.writeShort(row);
        // For a relative offset column only the low byte is written, so -2 goes out as 0xFE. The
        // flags are then ORed into bits 15 and 14.
        out.writeShort((column & (offsets && columnRelative ? 0xFF : 0x3FFF)) | (rowRelative ? 0x8000 : 0) | (columnRelative ? 0x4000 : 0));
    }

    /** The same reference moved to the cell it points at from (baseRow, baseColumn), for shared formulas. */
    public RefPtg resolve(int baseRow, int baseColumn) {
        RefPtg copy = (RefPtg) copy();
        if (offsets) {
            if (rowRelative)
                copy.row = (baseRow + row) & 0xFFFF;
            if (columnRelative)
                copy.column = (baseColumn + column) & 0xFF;
            copy.offsets = false;
        }
        return copy;
    }

    @Override
    public int size() {
        return 5;
    }

    @Override
    public void write(LittleEndianOutput out) {
        // An offset token is written with sidN, so it reads back with offsets set.
        out.writeByte((offsets ? sidN : sid) | ptgClass);
        writeRef(out);
    }

    @Override
    public String d() {
        // The row is stored from 0 and shown from 1. A $ goes before each absolute part, so row 4
        // with an absolute column and a relative row shows $, the column name, then 5.
        return (columnRelative ? "" : "$") + CellRangeAddressBase.columnName(column) + (rowRelative ? "" : "$") + (row + 1);
    }
}
