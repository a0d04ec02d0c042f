package org.apache.poi.hssf.usermodel.a;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;

/**
 * Sets the borders on the edges of a range: each cell of the edge keeps its style but for the one
 * border part, cells made where missing.
 */
public final class RangeBorders {

    private RangeBorders() {
    }

    /** Sets one border part (borderLeft, borderRight, borderTop, borderBottom, leftBorderColor, ...) on cells. */
    public static final class BorderSetter {
        private final HSSFWorkbook workbook;
        private final String property;
        private final short value;

        public BorderSetter(HSSFWorkbook workbook, String property, short value) {
            this.workbook = workbook;
            this.property = property;
            this.value = value;
        }

        /** Sets the part on the cell of the row at the column. */
        public void a(HSSFRow row, int column) {
            HSSFCell cell = row.b(column);
            if (cell == null)
                cell = row.a(column);
            HSSFCellStyle style = new HSSFCellStyle(cell.m());
            switch (property) {
                case "borderLeft":
                    style.f(value);
                    break;
                case "borderRight":
                    style.g(value);
                    break;
                case "borderTop":
                    style.h(value);
                    break;
                case "borderBottom":
                    style.i(value);
                    break;
                case "leftBorderColor":
                    style.j(value);
                    break;
                case "rightBorderColor":
                    style.k(value);
                    break;
                case "topBorderColor":
                    style.l(value);
                    break;
                case "bottomBorderColor":
                    style.m(value);
                    break;
                default:
                    throw new IllegalArgumentException("No border part " + property);
            }
            cell.a(workbook.a(style));
        }
    }

    private static void column(String property, short value, org.apache.poi.hssf.b.CellRangeAddress range, HSSFSheet sheet, HSSFWorkbook workbook, int column) {
        BorderSetter setter = new BorderSetter(workbook, property, value);
        for (int row = range.a; row <= range.c; row++)
            setter.a(org.apache.poi.hssf.usermodel.a.SheetRows.a(row, sheet), column);
    }

    /** Sets the left border style of the range's first column. */
    public static void a(short style, org.apache.poi.hssf.b.CellRangeAddress range, HSSFSheet sheet, HSSFWorkbook workbook) {
        column("borderLeft", style, range, sheet, workbook, range.b);
    }

    /** Sets the left border colour of the range's first column. */
    public static void b(short color, org.apache.poi.hssf.b.CellRangeAddress range, HSSFSheet sheet, HSSFWorkbook workbook) {
        column("leftBorderColor", color, range, sheet, workbook, range.b);
    }

    /** Sets the right border style of the range's last column. */
    public static void c(short style, org.apache.poi.hssf.b.CellRangeAddress range, HSSFSheet sheet, HSSFWorkbook workbook) {
        column("borderRight", style, range, sheet, workbook, range.d);
    }

    /** Sets the right border colour of the range's last column. */
    public static void d(short color, org.apache.poi.hssf.b.CellRangeAddress range, HSSFSheet sheet, HSSFWorkbook workbook) {
        column("rightBorderColor", color, range, sheet, workbook, range.d);
    }
}
