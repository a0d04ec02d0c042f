/*
 * Adds a chart as a new sheet at the end of the workbook. The first redo creates the sheet under
 * the first free name Chart1, Chart2 and so on. Later redos put that same sheet object back at the
 * end, and undo removes it at its current index.
 */
package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;

import java.lang.ref.WeakReference;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HSSFChart;

/** Puts a new chart on a chart sheet of its own at the workbook's end; undo removes that sheet. */
public class InsertChartCommand extends SheetCommand {
	private HSSFChart _chart;
	private HSSFSheet _sheet;

	public final void init(ExcelViewer viewer, HSSFWorkbook workbook, HSSFChart chart) {
		_excelViewerRef = new WeakReference<>(viewer);
		_workbook = workbook;
		_chart = chart;
		redo();
	}

	@Override
	public final void redo() {
		if (_workbook == null || _chart == null)
			return;
		if (_sheet == null) {
			String name;
			int n = 1;
			// Example: if Chart1 and Chart2 exist, the loop tries Chart1, then Chart2, then stops
			// at Chart3 with n at 4.
			do {
				name = "Chart" + n++;
			} while (_workbook.a(name) >= 0);
			_sheet = _workbook.a(name, _chart);
		} else {
			_workbook.a(_sheet, _workbook.j());
		}
		_sheetIndex = _workbook.a(_sheet);
		_workbook.A = true;
		refreshViewer();
	}

	@Override
	public final void undo() {
		int index = _workbook == null || _sheet == null ? -1 : _workbook.a(_sheet);
		if (index < 0)
			return;
		_workbook.b(index, false);
		refreshViewer();
	}

	@Override
	public final int getCommandId() {
		return 92;
	}


	@Override
	public final void release() {
		super.release();
		_chart = null;
		_sheet = null;
	}
}
