/*
 * Removes a named table from its sheet as an undoable step. redo gets the table from
 * _workbook.G.a(_name), removes it from the sheet and calls _workbook.G.a with false. It keeps the
 * table object so that undo can add the same table back with true. Only the sheet index and the
 * name are persisted, and readState reruns init.
 */
package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.Table;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/** Removes a table (by name) from its sheet and the workbook; the cells stay. Undo puts it back. */
public class RemoveTableCommand extends SheetCommand {
	public String _name = null;
	private Table _table = null;

	/** Sets the command up and removes the table. */
	public final void init(ExcelViewer viewer, HSSFWorkbook workbook, int sheetIndex, String name) {
		_excelViewerRef = new WeakReference<>(viewer);
		_workbook = workbook;
		_sheetIndex = sheetIndex;
		_name = name;
		redo();
	}

	@Override
	public final void redo() {
		try {
			HSSFSheet sheet = sheet();
			Table table = _workbook == null ? null : _workbook.G.a(_name);
			if (sheet == null || table == null)
				return;
			// _table is set only when both the sheet and the table exist, so an undo after a
			// failed redo does nothing.
			_table = table;
			sheet.b(table);
			_workbook.G.a(table, false);
			refreshViewer();
		} catch (Throwable t) {
			// Any throwable, errors included, goes to report rather than to the caller.
			report(t);
		}
	}

	@Override
	public final void undo() {
		HSSFSheet sheet = sheet();
		if (sheet == null || _table == null)
			return;
		sheet.a(_table);
		_workbook.G.a(_table, true);
		refreshViewer();
	}

	@Override
	public final int getCommandId() {
		return 74;
	}

	@Override
	public final void writeState(RandomAccessFile stream) throws IOException {
		stream.writeInt(_sheetIndex);
		stream.writeUTF(_name == null ? "" : _name);
	}

	@Override
	public final void readState(ExcelViewer excelViewer, HSSFWorkbook workbook, RandomAccessFile stream) throws IOException {
		init(excelViewer, workbook, stream.readInt(), stream.readUTF());
	}

	@Override
	public final void release() {
		super.release();
		_table = null;
	}
}
