package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;

import java.lang.ref.WeakReference;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.WorkbookProtection;

/**
 * An undoable change of the workbook's sheets (delete, rename, hide, reorder). Undo and redo are
 * skipped while the workbook's structure is protected; after each the viewer shows the sheet given.
 */
abstract class WorkbookSheetCommand extends ExcelUndoCommand {
	HSSFWorkbook _workBook;
	WeakReference<ExcelViewer> _excelViewerRef;

	void bind(ExcelViewer excelViewer, HSSFWorkbook workBook) {
		_workBook = workBook;
		_excelViewerRef = new WeakReference<ExcelViewer>(excelViewer);
	}

	ExcelViewer getViewer() {
		return _excelViewerRef == null ? null : _excelViewerRef.get();
	}

	boolean isWorkbookProtected() {
		if (_workBook == null)
			return true;
		WorkbookProtection protection = _workBook.M();
		return protection != null && protection.n();
	}

	/** The viewer shows the sheet of the index (when it still stands) and lays out its tabs again. */
	void refresh(int sheetIndex) {
		ExcelViewer excelViewer = getViewer();
		if (excelViewer == null)
			return;
		if (sheetIndex >= 0 && sheetIndex < _workBook.j())
			excelViewer.scheduleSelectSheet(sheetIndex);
		excelViewer.postUpdateLayout();
	}

	@Override
	public void release() {
		if (_excelViewerRef != null) {
			_excelViewerRef.clear();
			_excelViewerRef = null;
		}
		_workBook = null;
	}
}
