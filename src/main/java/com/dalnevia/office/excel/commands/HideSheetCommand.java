/*
 * Hides one sheet as an undoable step. hideSheet binds the viewer and workbook, stores the index
 * and runs redo. undo acts only after a redo actually hid the sheet. writeState stores only the
 * index, and readState replays hideSheet.
 */
package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Undoable hiding of a sheet. The last visible sheet is not hidden; the viewer then shows the
 * nearest visible sheet. Undo shows the sheet again.
 */
public class HideSheetCommand extends WorkbookSheetCommand {
	private int _sheetIndex = -1;
	private boolean _hidden;

	/** Hides the sheet of the index. */
	public final void hideSheet(ExcelViewer excelViewer, HSSFWorkbook workBook, int sheetIndex) {
		bind(excelViewer, workBook);
		_sheetIndex = sheetIndex;
		redo();
	}

	@Override
	public final void redo() {
		// Nothing happens on a protected workbook, on an index out of range, or when _workBook.k()
		// is false. In those cases _hidden stays false, so undo does nothing.
		if (isWorkbookProtected() || _sheetIndex < 0 || _sheetIndex >= _workBook.j() || !_workBook.k())
			return;
		_workBook.a(_sheetIndex, true);
		_hidden = true;
		refresh(nearestVisible());
	}

	private int nearestVisible() {
		int count = _workBook.j();
		// Example with sheet 2 of 5: d=1 tries 3 then 1, and d=2 tries 4 then 0. The first index
		// whose _workBook.g value is 0 wins, or -1 if there is none.
		for (int d = 1; d < count; d++) {
			if (_sheetIndex + d < count && _workBook.g(_sheetIndex + d) == 0)
				return _sheetIndex + d;
			if (_sheetIndex - d >= 0 && _workBook.g(_sheetIndex - d) == 0)
				return _sheetIndex - d;
		}
		return -1;
	}

	@Override
	public final void undo() {
		if (isWorkbookProtected() || !_hidden)
			return;
		_workBook.a(_sheetIndex, false);
		_hidden = false;
		refresh(_sheetIndex);
	}

	@Override
	public final int getCommandId() {
		return 14;
	}

	@Override
	public final void writeState(RandomAccessFile stream) throws IOException {
		stream.writeInt(_sheetIndex);
	}

	@Override
	public final void readState(ExcelViewer excelViewer, HSSFWorkbook workBook, RandomAccessFile stream) throws IOException {
		hideSheet(excelViewer, workBook, stream.readInt());
	}
}
