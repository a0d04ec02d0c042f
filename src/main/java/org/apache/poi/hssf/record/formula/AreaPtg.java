/*
 * Holds an area reference as two row numbers, two column numbers and four relative flags, read
 * from and written to a four-word token encoding. In the offsets form used by shared formulas,
 * relative parts are signed distances from the formula's cell. resolve turns these into absolute
 * positions against a given cell, and d renders the area as text.
 */
package org.apache.poi.hssf.record.formula;

import org.apache.poi.hssf.b.CellRangeAddressBase;
import org.apache.poi.hssf.record.RecordInputStream;
import org.apache.poi.util.LittleEndianOutput;

/**
 * A reference to a rectangle of cells of the formula's sheet, as A1:B2 (each corner part relative or
 * absolute); whole rows or columns span 0..65535 or 0..255.
 */
public class AreaPtg extends Ptg {
    public static final int sid = 0x25;
    public static final int sidErr = 0x2B;
    public static final int sidN = 0x2D;
    public int firstRow;
    public int lastRow;
    public int firstColumn;
    public int lastColumn;
    public boolean firstRowRelative = true;
    public boolean lastRowRelative = true;
    public boolean firstColumnRelative = true;
    public boolean lastColumnRelative = true;
    /** The rows and columns are offsets from the formula's cell (shared formulas). */
    public boolean offsets;

    public AreaPtg(int firstRow, int lastRow, int firstColumn, int lastColumn, boolean firstRowRelative, boolean lastRowRelative,
             boolean firstColumnRelative, boolean lastColumnRelative) {
        this.firstRow = firstRow;
        this.lastRow = lastRow;
        this.firstColumn = firstColumn;
        this.lastColumn = lastColumn;
        this.firstRowRelative = firstRowRelative;
        this.lastRowRelative = lastRowRelative;
        this.firstColumnRelative = firstColumnRelative;
        this.lastColumnRelative = lastColumnRelative;
    }

    AreaPtg(RecordInputStream in) {
        readArea(in);
    }

    /**
     * offsets must be set before readArea runs, because readArea reads signed values only when the
     * flag is on.
     */
    AreaPtg(RecordInputStream in, boolean offsets) {
        this.offsets = offsets;
        readArea(in);
    }

    protected AreaPtg() {
    }

    protected final void readArea(RecordInputStream in) {
        int r1 = in.readUShort();
        int r2 = in.readUShort();
        int c1 = in.readUShort();
        int c2 = in.readUShort();
        // The flags sit in bits 15 and 14 of each column word; rows take the full 16 bits and
        // columns the low 14.
        firstRowRelative = (c1 & 0x8000) != 0;
        firstColumnRelative = (c1 & 0x4000) != 0;
        lastRowRelative = (c2 & 0x8000) != 0;
        lastColumnRelative = (c2 & 0x4000) != 0;
        firstRow = r1;
        lastRow = r2;
        firstColumn = c1 & 0x3FFF;
        lastColumn = c2 & 0x3FFF;
        // Relative parts become signed: a row word of 0xFFFF reads as -1, and a column word with
        // low byte 0xFE reads as -2. Absolute parts stay unsigned.
        if (offsets) {
            if (firstRowRelative)
                firstRow = (short) r1;
            if (lastRowRelative)
                lastRow = (short) r2;
            if (firstColumnRelative)
                firstColumn = (byte) c1;
            if (lastColumnRelative)
                lastColumn = (byte) c2;
        }
    }

    protected final void writeArea(LittleEndianOutput out) {
        // In the offsets form only the column's low byte is kept, so -2 is written as 0xFE with
        // the flags above it.
        int mask = offsets ? 0xFF : 0x3FFF;
        out.writeShort(firstRow);
        out.writeShort(lastRow);
        out.writeShort((firstColumn & mask) | (firstRowRelative ? 0x8000 : 0) | (firstColumnRelative ? 0x4000 : 0));
        out.writeShort((lastColumn & mask) | (lastRowRelative ? 0x8000 : 0) | (lastColumnRelative ? 0x4000 : 0));
    }

    /** The area moved to where it points from (baseRow, baseColumn), for shared formulas. */
    public AreaPtg resolve(int baseRow, int baseColumn) {
        // Only relative parts move, and the values wrap: base row 10 with offset -1 gives row 9,
        // and base column 0 with offset -2 gives column 254. Without offsets, the result of copy()
        // is returned unchanged.
        AreaPtg copy = (AreaPtg) copy();
        if (offsets) {
            if (firstRowRelative)
                copy.firstRow = (baseRow + firstRow) & 0xFFFF;
            if (lastRowRelative)
                copy.lastRow = (baseRow + lastRow) & 0xFFFF;
            if (firstColumnRelative)
                copy.firstColumn = (baseColumn + firstColumn) & 0xFF;
            if (lastColumnRelative)
                copy.lastColumn = (baseColumn + lastColumn) & 0xFF;
            // The resolved token is plain again, so write uses sid and writeArea uses the 14-bit
            // column mask.
            copy.offsets = false;
        }
        return copy;
    }

    /** First row. */
    public int a() {
        return firstRow;
    }

    /** Last row. */
    public int f() {
        return lastRow;
    }

    /** First column. */
    public int g() {
        return firstColumn;
    }

    /** Last column. */
    public int h() {
        return lastColumn;
    }

    public boolean wholeColumns() {
        return firstRow == 0 && lastRow >= 0xFFFF;
    }

    public boolean wholeRows() {
        return firstColumn == 0 && lastColumn >= 0xFF;
    }

    @Override
    public int size() {
        return 9;
    }

    @Override
    public void write(LittleEndianOutput out) {
        // The offsets form is written with sidN, so a token read as shared keeps that id until
        // resolve clears the flag.
        out.writeByte((offsets ? sidN : sid) | ptgClass);
        writeArea(out);
    }

    @Override
    public String d() {
        // An area that is whole in only one direction prints as columns only or rows only; one
        // that is whole in both directions or in neither uses the full corner form. Rows print
        // one-based, so row 0 appears as 1, and a $ marks each absolute part.
        if (wholeColumns() && !wholeRows())
            return (firstColumnRelative ? "" : "$") + CellRangeAddressBase.columnName(firstColumn) + ":" + (lastColumnRelative ? "" : "$") + CellRangeAddressBase.columnName(lastColumn);
        if (wholeRows() && !wholeColumns())
            return (firstRowRelative ? "" : "$") + (firstRow + 1) + ":" + (lastRowRelative ? "" : "$") + (lastRow + 1);
        return (firstColumnRelative ? "" : "$") + CellRangeAddressBase.columnName(firstColumn) + (firstRowRelative ? "" : "$") + (firstRow + 1) + ":"
                + (lastColumnRelative ? "" : "$") + CellRangeAddressBase.columnName(lastColumn) + (lastRowRelative ? "" : "$") + (lastRow + 1);
    }
}
