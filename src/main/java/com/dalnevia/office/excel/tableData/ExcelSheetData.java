package com.dalnevia.office.excel.tableData;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.tableView.TableSheet;

import org.apache.poi.hssf.usermodel.HSSFSheet;

/**
 * The table of a sheet of the viewer's workbook: its cells are drawn with the viewer's fonts and
 * its drawings (pictures, charts, text boxes) go through a shape manager of the sheet (both kept
 * by TableSheet, which the view holds).
 */
public class ExcelSheetData extends TableSheet {

	public ExcelSheetData(ExcelViewer viewer, HSSFSheet sheet) {
		super(viewer, sheet);
	}
}
