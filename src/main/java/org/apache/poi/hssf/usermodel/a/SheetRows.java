package org.apache.poi.hssf.usermodel.a;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;

/**
 * Rows of a sheet, made when missing.
 */
public final class SheetRows {

    private SheetRows() {
    }

    /** The row of the index, added when the sheet has none. */
    public static HSSFRow a(int row, HSSFSheet sheet) {
        HSSFRow r = sheet.d(row);
        return r != null ? r : sheet.c(row);
    }
}
