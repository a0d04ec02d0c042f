/*
 * Removes a sheet after copying the workbook's extern-sheet references and each name's sheet
 * number. undo reinserts the kept sheet at its old index, writes the copies back over the
 * workbook's lists and calls _workBook.l() before refreshing. Only the index is stored; readState
 * runs init, which deletes the sheet again.
 */
package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.record.NameRecord;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Undoable deletion of a sheet. The sheet is kept, with the workbook's sheet references and the
 * scopes of its names as they were, so undo puts it back and formulas that named it work again.
 */
public class DeleteSheetCommand extends WorkbookSheetCommand {
	private int _sheetIndex = -1;
	/**
	 * Non-null only between a redo and its undo; release also drops it.
	 */
	private HSSFSheet _sheet;
	private List<int[]> _externSheets;
	private int[] _nameScopes;

	/** Deletes the sheet of the index (the viewer's pieces call this under three names). */
	public final void init(ExcelViewer excelViewer, HSSFWorkbook workBook, int sheetIndex) {
		bind(excelViewer, workBook);
		_sheetIndex = sheetIndex;
		redo();
	}

	public final void setup(ExcelViewer excelViewer, HSSFWorkbook workBook, int sheetIndex) {
		init(excelViewer, workBook, sheetIndex);
	}

	public final void perform(ExcelViewer excelViewer, HSSFWorkbook workBook, int sheetIndex) {
		init(excelViewer, workBook, sheetIndex);
	}

	@Override
	public final void redo() {
		// Nothing happens when the workbook is protected or the index is outside 0 to sheet count
		// - 1.
		if (isWorkbookProtected() || _sheetIndex < 0 || _sheetIndex >= _workBook.j())
			return;
		_sheet = _workBook.f(_sheetIndex);
		_externSheets = new ArrayList<>();
		for (int[] ref : _workBook.j.externSheets)
			_externSheets.add(ref.clone());
		List<NameRecord> names = _workBook.j.names;
		_nameScopes = new int[names.size()];
		for (int k = 0; k < _nameScopes.length; k++)
			_nameScopes[k] = names.get(k).field_6_sheetNumber;
		_workBook.b(_sheetIndex, true);
		// The view moves to the sheet now at the same index, or to the last one when the last
		// sheet was deleted: with 3 sheets, deleting index 2 leaves 2 sheets and shows index 1.
		refresh(Math.min(_sheetIndex, _workBook.j() - 1));
	}

	@Override
	public final void undo() {
		if (isWorkbookProtected() || _sheet == null)
			return;
		_workBook.a(_sheet, _sheetIndex);
		List<int[]> refs = _workBook.j.externSheets;
		// Only the entries that both lists have are written back, each cloned again so the saved
		// copy stays intact for the next redo and undo.
		for (int k = 0; k < refs.size() && k < _externSheets.size(); k++)
			refs.set(k, _externSheets.get(k).clone());
		List<NameRecord> names = _workBook.j.names;
		for (int k = 0; k < names.size() && k < _nameScopes.length; k++)
			names.get(k).field_6_sheetNumber = _nameScopes[k];
		// Clearing _sheet makes a second undo stop at the guard.
		_sheet = null;
		_workBook.l();
		refresh(_sheetIndex);
	}

	@Override
	public final int getCommandId() {
		return 12;
	}

	@Override
	public final void writeState(RandomAccessFile stream) throws IOException {
		stream.writeInt(_sheetIndex);
	}

	@Override
	public final void readState(ExcelViewer excelViewer, HSSFWorkbook workBook, RandomAccessFile stream) throws IOException {
		init(excelViewer, workBook, stream.readInt());
	}

	@Override
	public final void release() {
		super.release();
		_sheet = null;
	}
}
