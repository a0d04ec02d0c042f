/*
 * Moves a sheet from one index to another and back. moveSheet binds the viewer and workbook and
 * runs redo. redo moves from _from to _to, undo moves from _to to _from, and each refreshes at the
 * destination index. Both indices are persisted, and readState replays moveSheet.
 */
package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Undoable move of a sheet to another place among the sheets; undo moves it back.
 */
public class ReorderSheetsComand extends WorkbookSheetCommand {
	private int _from = -1;
	private int _to = -1;

	/** Moves the sheet at from to the index to. */
	public final void moveSheet(ExcelViewer excelViewer, HSSFWorkbook workBook, int from, int to) {
		bind(excelViewer, workBook);
		_from = from;
		_to = to;
		redo();
	}

	private void move(int from, int to) {
		int count = _workBook == null ? 0 : _workBook.j();
		// The move is a no-op for equal indices, a protected workbook, a missing workbook (count
		// 0), or either index outside 0 to count-1.
		if (isWorkbookProtected() || from == to || from < 0 || to < 0 || from >= count || to >= count)
			return;
		_workBook.a(from, to);
		refresh(to);
	}

	@Override
	public final void redo() {
		move(_from, _to);
	}

	@Override
	public final void undo() {
		move(_to, _from);
	}

	@Override
	public final int getCommandId() {
		return 15;
	}

	@Override
	public final void writeState(RandomAccessFile stream) throws IOException {
		stream.writeInt(_from);
		stream.writeInt(_to);
	}

	@Override
	public final void readState(ExcelViewer excelViewer, HSSFWorkbook workBook, RandomAccessFile stream) throws IOException {
		int from = stream.readInt();
		moveSheet(excelViewer, workBook, from, stream.readInt());
	}
}
