/*
 * Renames a sheet as an undoable step. renameSheet binds the viewer and workbook and runs redo.
 * redo reads the current name before applying the new one, so undo restores the name the sheet had
 * at the last redo. Only the index and the new name are persisted, and readState replays
 * renameSheet.
 */
package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Undoable renaming of a sheet; undo gives the sheet its old name back.
 */
public class RenameSheetCommand extends WorkbookSheetCommand {
	private int _sheetIndex = -1;
	private String _name;
	private String _oldName;

	public final void renameSheet(ExcelViewer excelViewer, HSSFWorkbook workBook, int sheetIndex, String name) {
		bind(excelViewer, workBook);
		_sheetIndex = sheetIndex;
		_name = name;
		redo();
	}

	private void rename(String name) {
		// A null name, a protected workbook or an index out of range leaves the sheet unchanged.
		// An undo before any old name was read passes null and therefore does nothing.
		if (isWorkbookProtected() || name == null || _sheetIndex < 0 || _sheetIndex >= _workBook.j())
			return;
		_workBook.a(_sheetIndex, name);
		refresh(_sheetIndex);
	}

	@Override
	public final void redo() {
		if (_workBook != null && _sheetIndex >= 0 && _sheetIndex < _workBook.j())
			_oldName = _workBook.c(_sheetIndex);
		rename(_name);
	}

	@Override
	public final void undo() {
		rename(_oldName);
	}

	@Override
	public final int getCommandId() {
		return 13;
	}

	@Override
	public final void writeState(RandomAccessFile stream) throws IOException {
		stream.writeInt(_sheetIndex);
		stream.writeUTF(_name);
	}

	@Override
	public final void readState(ExcelViewer excelViewer, HSSFWorkbook workBook, RandomAccessFile stream) throws IOException {
		int sheetIndex = stream.readInt();
		renameSheet(excelViewer, workBook, sheetIndex, stream.readUTF());
	}
}
