package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFCell;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * AutoSum: writes a sum formula under each summed column (in the row _row); the cells of that row
 * are kept before and after, for undo and redo.
 */
public class AutoSumCommand extends SaveCellsRangeCommand {

	/** A formula (without its "=") for the cell of the column. */
	public static final class CellFormula {
		public final int column;
		public final String formula;

		public CellFormula(int column, String formula) {
			this.column = column;
			this.formula = formula;
		}
	}

	public WeakReference<ExcelViewer> _excelViewerRef;
	public int _sheetIndex;
	public int _row;
	public ArrayList<CellFormula> _cells;

	@Override
	public int getCommandId() {
		return 59;
	}

	/** Keeps the cells that the formulas will be written to. */
	public final void prepare() {
		int first = Integer.MAX_VALUE;
		int last = -1;
		for (CellFormula cell : _cells) {
			first = Math.min(first, cell.column);
			last = Math.max(last, cell.column);
		}
		HSSFSheet sheet = _workbook.f(_sheetIndex);
		saveCellsRange(_excelViewerRef != null ? _excelViewerRef.get() : null, sheet,
				new org.apache.poi.hssf.b.CellRangeAddressBase(_row, _row, first, last));
	}

	@Override
	public void redo() {
		if (hasResult()) {
			super.redo();
			return;
		}
		HSSFSheet sheet = _workbook.f(_sheetIndex);
		for (CellFormula formula : _cells) {
			HSSFCell cell = sheet.k(_row, formula.column);
			cell.a(formula.formula);
			_workbook.a(cell);
		}
		_workbook.l();
		saveResult();
	}
}
