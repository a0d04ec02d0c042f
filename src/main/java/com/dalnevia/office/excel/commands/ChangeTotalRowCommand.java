package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.Table;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * The function a table column's totals row shows was picked (the cell's formula is set beside it):
 * the column keeps the function. Undo gives back the one before.
 */
public class ChangeTotalRowCommand extends SheetCommand {
	public int _column = -1;
	public int _row = -1;
	public int _function = 0;
	private int _oldFunction = -1;

	/** Sets the command up and records the function of the totals cell (column, row). */
	public final void init(ExcelViewer viewer, int sheetIndex, int column, int row, int function) {
		_excelViewerRef = new WeakReference<>(viewer);
		_workbook = viewer == null ? null : viewer.workbook;
		_sheetIndex = sheetIndex;
		_column = column;
		_row = row;
		_function = function;
		redo();
	}

	/** The column of the table whose totals row holds the cell, or null. */
	private Table.TableColumn column() {
		HSSFSheet sheet = sheet();
		if (sheet == null)
			return null;
		for (Table table : sheet.tables()) {
			org.apache.poi.hssf.b.CellRangeAddress range = table.a;
			if (table.g_3 && range.c == _row && _column >= range.b && _column <= range.d)
				return table.e.a(_column - range.b);
		}
		return null;
	}

	@Override
	public final void redo() {
		Table.TableColumn column = column();
		if (column == null)
			return;
		_oldFunction = column.totalsFunction;
		column.a(_function);
		refreshViewer();
	}

	@Override
	public final void undo() {
		Table.TableColumn column = column();
		if (column == null || _oldFunction < 0)
			return;
		column.a(_oldFunction);
		refreshViewer();
	}

	@Override
	public final int getCommandId() {
		return 75;
	}

	@Override
	public final void writeState(RandomAccessFile stream) throws IOException {
		stream.writeInt(_sheetIndex);
		stream.writeInt(_column);
		stream.writeInt(_row);
		stream.writeInt(_function);
	}

	@Override
	public final void readState(ExcelViewer excelViewer, HSSFWorkbook workbook, RandomAccessFile stream) throws IOException {
		super.readState(excelViewer, workbook, stream);
		_column = stream.readInt();
		_row = stream.readInt();
		_function = stream.readInt();
		redo();
	}
}
