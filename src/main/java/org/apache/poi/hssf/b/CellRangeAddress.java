package org.apache.poi.hssf.b;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * A cell range, and reading and writing of range references such as Sheet1!$A$1:B2.
 */
public class CellRangeAddress extends CellRangeAddressBase {

    public CellRangeAddress(int firstRow, int lastRow, int firstCol, int lastCol) {
        super(firstRow, lastRow, firstCol, lastCol);
    }

    /** A range read from the file (written by b(RandomAccessFile)). */
    public CellRangeAddress(java.io.RandomAccessFile file) throws java.io.IOException {
        super(0, 0, 0, 0);
        a(file);
    }

    public CellRangeAddress(CellRangeAddressBase other) {
        super(other.a, other.c, other.b, other.d);
        this.e = other.e;
    }

    /** The range of a selection of the table view. */
    public CellRangeAddress(com.dalnevia.office.excel.tableView.Selection selection) {
        super(selection.top, selection.bottom, selection.left, selection.right);
        this.e = selection._sheetIndex;
    }

    /** Sets the sheet index. */
    public void a(int sheetIndex) {
        this.e = sheetIndex;
    }

    /** The range as A1 or A1:B2. */
    public static String a(CellRangeAddress range) {
        return org.apache.poi.hssf.b.CellRangeAddressBase.a(range);
    }

    /** Reads a reference of the workbook (with or without a sheet name); null when it is not one. */
    public static CellRangeAddressBase a(String ref, HSSFWorkbook workbook) {
        return parse(ref, workbook, -1);
    }

    private static CellRangeAddressBase parse(String ref, HSSFWorkbook workbook, int defaultSheet) {
        if (ref == null)
            return null;
        ref = ref.trim();
        int sheet = defaultSheet;
        int bang = ref.lastIndexOf('!');
        if (bang >= 0) {
            String name = ref.substring(0, bang);
            if (name.startsWith("$"))
                name = name.substring(1);
            if (name.length() >= 2 && name.startsWith("'") && name.endsWith("'"))
                name = name.substring(1, name.length() - 1).replace("''", "'");
            if (workbook == null)
                return null;
            sheet = workbook.a(name);
            if (sheet < 0)
                return null;
            ref = ref.substring(bang + 1);
        }
        String[] parts = ref.split(":");
        if (parts.length < 1 || parts.length > 2)
            return null;
        int[] first = cell(parts[0]);
        int[] last = parts.length == 2 ? cell(parts[1]) : first;
        if (first == null || last == null)
            return null;
        // a whole column (A:A) or a whole row (1:1)
        if (first[0] < 0 && last[0] < 0) {
            first[0] = 0;
            last[0] = 65535;
        }
        if (first[1] < 0 && last[1] < 0) {
            first[1] = 0;
            last[1] = 255;
        }
        if (first[0] < 0 || first[1] < 0 || last[0] < 0 || last[1] < 0)
            return null;
        CellRangeAddress range = new CellRangeAddress(Math.min(first[0], last[0]), Math.max(first[0], last[0]), Math.min(first[1], last[1]), Math.max(first[1], last[1]));
        range.e = sheet;
        return range;
    }

    /** {row, column} of a reference such as $B$7, B, or 7 (a missing part is -1); null when it is none. */
    public static int[] cell(String text) {
        int i = 0;
        int n = text.length();
        if (i < n && text.charAt(i) == '$')
            i++;
        int col = -1;
        int start = i;
        while (i < n && Character.isLetter(text.charAt(i))) {
            char ch = Character.toUpperCase(text.charAt(i));
            if (ch < 'A' || ch > 'Z')
                return null;
            col = (col + 1) * 26 + (ch - 'A');
            i++;
        }
        if (i - start > 3)
            return null;
        if (i < n && text.charAt(i) == '$')
            i++;
        int row = -1;
        if (i < n) {
            int digits = i;
            while (i < n && Character.isDigit(text.charAt(i)))
                i++;
            if (i != n || i == digits)
                return null;
            try {
                row = Integer.parseInt(text.substring(digits)) - 1;
            } catch (NumberFormatException e) {
                return null;
            }
            if (row < 0)
                return null;
        }
        if (row < 0 && col < 0)
            return null;
        return new int[]{row, col};
    }
}
