package com.dalnevia.office.excel.ui;

import org.apache.poi.hssf.usermodel.BorderEdit;
import org.apache.poi.hssf.usermodel.FontEdit;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;

/**
 * Applies what a cell format dialog set (a style edit, with the font changes it describes, or
 * borders) to the selected cells.
 */
public interface BorderCommitter {

	void commit(HSSFCellStyle style);

	void commit(HSSFCellStyle style, FontEdit fontChanges);

	void commitBorder(BorderEdit borders);
}
