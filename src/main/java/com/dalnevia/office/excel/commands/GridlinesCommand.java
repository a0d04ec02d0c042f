/*
 * Sets whether a sheet shows grid lines, as an undoable step. Subclasses answer shows(); redo
 * applies that value and undo applies its opposite, both through apply, which changes the sheet
 * and repaints the table view. The written state holds only the sheet index, because the
 * visibility follows from the subclass. readState rebinds the viewer and workbook and then redoes.
 */
package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.tableView.TableView;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;

/**
 * Shows or hides the grid lines of a sheet (ShowGridlinesCommand, HideGridlinesCommand).
 */
public abstract class GridlinesCommand extends ExcelUndoCommand {

	public WeakReference<ExcelViewer> _excelViewerRef;
	public HSSFWorkbook _workbook;
	public int _sheetIndex;

	/** Whether the command shows the grid lines. */
	protected abstract boolean shows();

	/**
	 * A sheet index with no sheet makes this a no-op. The viewer is held weakly, so once it is
	 * collected the repaint is simply skipped.
	 */
	private void apply(boolean visible) {
		HSSFSheet sheet = _workbook.f(_sheetIndex);
		if (sheet == null) {
			return;
		}
		sheet.b(visible);
		ExcelViewer viewer = _excelViewerRef != null ? _excelViewerRef.get() : null;
		TableView view = viewer != null ? viewer.getTableView() : null;
		if (view != null) {
			view.postInvalidate();
		}
	}

	@Override
	public void redo() {
		apply(shows());
	}

	@Override
	public void undo() {
		apply(!shows());
	}

	@Override
	public void release() {
		_excelViewerRef = null;
		_workbook = null;
	}

	@Override
	public void writeState(RandomAccessFile stream) throws IOException {
		stream.writeInt(_sheetIndex);
	}

	@Override
	public void readState(ExcelViewer excelViewer, HSSFWorkbook workbook, RandomAccessFile stream) throws IOException {
		_excelViewerRef = new WeakReference<ExcelViewer>(excelViewer);
		_workbook = workbook;
		_sheetIndex = stream.readInt();
		redo();
	}
}
