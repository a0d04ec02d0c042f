package org.apache.poi.hssf.b;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * A rectangular range of cells: rows a..c and columns b..d, both inclusive, on sheet e (-1: none named).
 */
public class CellRangeAddressBase {
    public int a;
    public int b;
    public int c;
    public int d;
    public int e = -1;

    public CellRangeAddressBase(int firstRow, int lastRow, int firstCol, int lastCol) {
        this.a = firstRow;
        this.c = lastRow;
        this.b = firstCol;
        this.d = lastCol;
    }

    /** Whether the cell is in the range. */
    public boolean isInRange(int row, int col) {
        return row >= a && row <= c && col >= b && col <= d;
    }

    /** A copy of the range. */
    public CellRangeAddressBase copy() {
        CellRangeAddressBase copy = new CellRangeAddressBase(a, c, b, d);
        copy.e = e;
        return copy;
    }

    /** Whether the range is whole columns (all rows). */
    public boolean isFullColumnRange() {
        return a == 0 && c >= 65535;
    }

    /** Whether the range is whole rows (all columns). */
    public boolean isFullRowRange() {
        return b == 0 && d >= 255;
    }

    /** Whether the range is a single cell (as PasteCommand reads it: one copied cell fills the selection). */
    public boolean isSingleCell() {
        return a == c && b == d;
    }

    /** The number of columns. */
    public int g() {
        return d - b + 1;
    }

    /** Moves the range's first and last rows that lie in first..last by amount (those rows moved). */
    public void b(int first, int last, int amount) {
        if (a >= first && a <= last)
            a += amount;
        if (c >= first && c <= last)
            c += amount;
    }

    /** Whether the range is the same as the other. */
    public boolean d(CellRangeAddressBase other) {
        return other != null && a == other.a && b == other.b && c == other.c && d == other.d;
    }

    /** Whether the range overlaps the other. */
    public boolean intersects(CellRangeAddressBase other) {
        return other != null && a <= other.c && other.a <= c && b <= other.d && other.b <= d;
    }

    /** Whether the range's start is not after its end. */
    public boolean d() {
        return a <= c && b <= d;
    }

    /** Writes the range (first row, last row, first column, last column) to the file. */
    public void b(java.io.RandomAccessFile file) throws java.io.IOException {
        file.writeInt(a);
        file.writeInt(c);
        file.writeInt(b);
        file.writeInt(d);
    }

    /** Reads into this range one written by b(RandomAccessFile). */
    public void a(java.io.RandomAccessFile file) throws java.io.IOException {
        a = file.readInt();
        c = file.readInt();
        b = file.readInt();
        d = file.readInt();
    }

    /** The column's letters: 0 is A, 26 is AA. */
    public static String columnName(int col) {
        StringBuilder name = new StringBuilder();
        int n = col + 1;
        while (n > 0) {
            int rem = (n - 1) % 26;
            name.insert(0, (char) ('A' + rem));
            n = (n - 1) / 26;
        }
        return name.toString();
    }

    /** A cell's reference such as A1 or $A$1. */
    public static String cellName(int row, int col, boolean absolute) {
        String dollar = absolute ? "$" : "";
        return dollar + columnName(col) + dollar + (row + 1);
    }

    /** The range as A1 (a single cell) or A1:B2. */
    public static String a(CellRangeAddressBase range) {
        return a(range, false);
    }

    static String a(CellRangeAddressBase range, boolean absolute) {
        String first = cellName(range.a, range.b, absolute);
        if (range.a == range.c && range.b == range.d)
            return first;
        return first + ":" + cellName(range.c, range.d, absolute);
    }

    /** The range as text, with $ signs when absolute, after its sheet's name when withSheet and e names one. */
    public static String a(CellRangeAddressBase range, HSSFWorkbook workbook, boolean absolute, boolean withSheet) {
        String text = a(range, absolute);
        if (withSheet && workbook != null && range.e >= 0 && range.e < workbook.j())
            return quoteSheetName(workbook.c(range.e)) + "!" + text;
        return text;
    }

    /** A sheet name as formulas write it: quoted when it has other characters than letters, digits, _ and . */
    public static String quoteSheetName(String name) {
        boolean plain = name.length() > 0 && !Character.isDigit(name.charAt(0));
        for (int i = 0; plain && i < name.length(); i++) {
            char ch = name.charAt(i);
            plain = Character.isLetterOrDigit(ch) || ch == '_' || ch == '.';
        }
        return plain ? name : "'" + name.replace("'", "''") + "'";
    }
}
