package com.dalnevia.office.excel.tableData;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.tableView.CellDrawable;
import com.dalnevia.office.excel.tableData.ExcelFontsManager;
import com.dalnevia.office.excel.drawing.DrawingManager;
import com.dalnevia.office.excel.tableView.TableSheet;
import com.dalnevia.office.excel.tableView.UnitConverter;

import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.aq;

/**
 * The table of a sheet of the viewer's workbook: its cells are drawn with the viewer's fonts and
 * its drawings (pictures, charts, text boxes) go through a shape manager of the sheet.
 */
public class ExcelSheetData extends TableSheet {

	private ExcelFontsManager fontsManager;

	public ExcelSheetData(ExcelViewer viewer, aq sheet) {
		super(viewer, sheet);
	}

	public void setFontsManager(ExcelFontsManager fontsManager) {
		this.fontsManager = fontsManager;
	}

	/** The sheet's drawings (made when it has none yet). */
	public DrawingManager getShapeManager() {
		if (sheet.r() == null) {
			sheet.t();
		}
		return sheet.r();
	}

	@Override
	public CellDrawable getCellDrawable(am row, int rowIndex, int col, UnitConverter converter, float charWidth) {
		CellDrawable drawable = super.getCellDrawable(row, rowIndex, col, converter, charWidth);
		if (drawable != null) {
			drawable.setFontsManager(fontsManager);
		}
		return drawable;
	}
}
