package org.apache.poi.hssf.usermodel;

import org.apache.poi.hssf.record.ExtendedFormatRecord;

/**
 * A style that belongs to one column alone and is changed in place rather than shared.
 */
public class ColumnStyle extends HSSFCellStyle {

    public ColumnStyle(HSSFWorkbook workbook, ExtendedFormatRecord record) {
        super(workbook, (short) -1, record);
    }

    @Override
    public int M() {
        return 2;
    }

    /** Applies the parts of the edit that its flags mark to this style. */
    public void a(HSSFWorkbook book, HSSFCellStyle edit, FontEdit description) {
        if (workbook == null)
            workbook = book;
        merge(edit, description);
    }
}
