package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.drawing.DrawingManager;
import com.dalnevia.office.exceptions.ErrorReporter;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.SheetProtection;

/**
 * An edit of a sheet or of the workbook that the table view makes (fields set, then
 * prepare() where it keeps an old state, then execute()). Failures are reported over the viewer.
 */
abstract class SheetCommand extends ExcelUndoCommand {
	public WeakReference<ExcelViewer> _excelViewerRef = null;
	public HSSFWorkbook _workbook = null;
	public int _sheetIndex = -1;

	ExcelViewer getViewer() {
		return _excelViewerRef == null ? null : _excelViewerRef.get();
	}

	/** The command's sheet, or null. */
	HSSFSheet sheet() {
		return _workbook == null || _sheetIndex < 0 ? null : _workbook.f(_sheetIndex);
	}

	/** The protection of the command's sheet, or null. */
	SheetProtection sheetProtection() {
		if (_workbook == null || _sheetIndex < 0)
			return null;
		HSSFSheet sheet = _workbook.f(_sheetIndex);
		return sheet == null ? null : sheet.B();
	}

	/** The drawings of the command's sheet, or null. */
	DrawingManager drawing() {
		HSSFSheet sheet = sheet();
		return sheet == null ? null : sheet.b.getDrawingManager();
	}

	void refreshViewer() {
		ExcelViewer excelViewer = getViewer();
		if (excelViewer != null)
			excelViewer.postUpdateLayout();
	}

	void report(Throwable e) {
		ExcelViewer excelViewer = getViewer();
		if (excelViewer != null)
			ErrorReporter.reportException(excelViewer, e);
	}

	/** The edit's own data is not kept in the edit log: only its sheet is written (and read back). */
	@Override
	public void writeState(RandomAccessFile stream) throws IOException {
		stream.writeInt(_sheetIndex);
	}

	@Override
	public void readState(ExcelViewer excelViewer, HSSFWorkbook workbook, RandomAccessFile stream) throws IOException {
		_excelViewerRef = new WeakReference<>(excelViewer);
		_workbook = workbook;
		_sheetIndex = stream.readInt();
	}

	@Override
	public void release() {
		if (_excelViewerRef != null) {
			_excelViewerRef.clear();
			_excelViewerRef = null;
		}
		_workbook = null;
	}
}
