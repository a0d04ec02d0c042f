package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.tableView.Selection;

import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.aggregates.FormulaRecordAggregate;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFCell;

/**
 * Fills a target range from the source range at its corner (down or to the right): the source
 * cells repeat, formulas with their relative references moved; in the series mode a line of two
 * or more numbers goes on as their linear trend. Undo and redo put the target's cells back.
 */
public class AutoFillCommand extends SaveCellsRangeCommand {

	/** How the fill goes on: SERIES (the default, as a drag fills) or COPY (the fill command). */
	public static final class AutoFill {
		public static final int SERIES = 0;
		public static final int COPY = 3;
		private int mode = SERIES;

		public void setMode(int mode) {
			this.mode = mode;
		}

		public int getMode() {
			return mode;
		}
	}

	public final AutoFill _autoFill = new AutoFill();

	public final void init(ExcelViewer excelViewer, HSSFSheet sheet, Selection source, Selection target) {
		saveCellsRange(excelViewer, sheet,
				new org.apache.poi.hssf.b.CellRangeAddressBase(target.top, target.bottom, target.left, target.right));
		boolean vertical = target.bottom > source.bottom || target.top < source.top;
		int lines = vertical ? source.right - source.left + 1 : source.bottom - source.top + 1;
		for (int line = 0; line < lines; line++)
			fillLine(sheet, source, target, vertical, line);
		saveResult();
		sheet.m().w();
		sheet.m().l();
	}

	/** Fills one column (vertical) or row of the target from the same line of the source. */
	private void fillLine(HSSFSheet sheet, Selection source, Selection target, boolean vertical, int line) {
		int first = vertical ? source.top : source.left;
		int count = vertical ? source.bottom - source.top + 1 : source.right - source.left + 1;
		int targetFirst = vertical ? target.top : target.left;
		int targetLast = vertical ? target.bottom : target.right;
		HSSFCell[] cells = new HSSFCell[count];
		boolean numbers = _autoFill.getMode() != AutoFill.COPY && count > 1;
		for (int i = 0; i < count; i++) {
			cells[i] = vertical ? sheet.d(first + i, source.left + line) : sheet.d(source.top + line, first + i);
			if (cells[i] == null || cells[i].s() != null || cells[i].o() != HSSFCell.NUMERIC)
				numbers = false;
		}
		double slope = 0;
		double intercept = 0;
		if (numbers) {
			double meanX = (count - 1) / 2.0;
			double meanY = 0;
			for (HSSFCell cell : cells)
				meanY += cell.h() / count;
			double sxy = 0;
			double sxx = 0;
			for (int i = 0; i < count; i++) {
				sxy += (i - meanX) * (cells[i].h() - meanY);
				sxx += (i - meanX) * (i - meanX);
			}
			slope = sxy / sxx;
			intercept = meanY - slope * meanX;
		}
		for (int position = targetFirst; position <= targetLast; position++) {
			int offset = position - first;
			if (offset >= 0 && offset < count)
				continue;
			HSSFCell from = cells[Math.floorMod(offset, count)];
			int row = vertical ? position : source.top + line;
			int column = vertical ? source.left + line : position;
			HSSFRow targetRow = sheet.d(row);
			HSSFCell old = targetRow == null ? null : targetRow.b(column);
			if (old != null)
				targetRow.a(old);
			if (from == null)
				continue;
			CellValueRecordInterface record = from.d.h();
			record.a(row);
			record.b((short) column);
			if (record instanceof FormulaRecordAggregate)
				org.apache.poi.hssf.record.formula.FormulaShifter.a(((FormulaRecordAggregate) record)._formulaRecord.field_8_parsed_expr,
						row - from.e(), column - from.q());
			HSSFCell cell = sheet.c(row).a(record);
			if (numbers)
				cell.a(intercept + slope * offset);
		}
	}

	@Override
	public int getCommandId() {
		return 78;
	}
}
