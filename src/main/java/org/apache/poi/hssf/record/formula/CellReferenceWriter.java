package org.apache.poi.hssf.record.formula;

/**
 * Writes cell references as A1 text.
 */
public final class CellReferenceWriter {
    /** Flags: the row is absolute ($), the column is absolute. */
    public static final byte ROW_ABSOLUTE = 1, COLUMN_ABSOLUTE = 2;

    private CellReferenceWriter() {
    }

    /**
     * The reference of the cell at row and column, both counted from 1, with $ where the flags tell,
     * after the sheet's name and ! when sheet is not null.
     */
    public static String a(int row, short column, byte flags, String sheet) {
        String ref = ((flags & COLUMN_ABSOLUTE) != 0 ? "$" : "") + org.apache.poi.hssf.b.CellRangeAddressBase.columnName(column - 1)
                + ((flags & ROW_ABSOLUTE) != 0 ? "$" : "") + row;
        return sheet == null ? ref : org.apache.poi.hssf.b.CellRangeAddressBase.quoteSheetName(sheet) + "!" + ref;
    }
}
