package com.dalnevia.office.excel.ui;

import org.apache.poi.hssf.usermodel.BorderEdit;
import org.apache.poi.hssf.usermodel.j;
import org.apache.poi.hssf.usermodel.n;

/**
 * Applies what a cell format dialog set (a style edit, with the font changes it describes, or
 * borders) to the selected cells.
 */
public interface BorderCommitter {

	void commit(n style);

	void commit(n style, j fontChanges);

	void commitBorder(BorderEdit borders);
}
