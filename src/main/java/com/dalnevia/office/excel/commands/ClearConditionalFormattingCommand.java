/*
 * Empties the sheet's conditional-format list and keeps the removed entries, so undo can insert
 * them back at the front in their old order. After either change, a(sheet) is called on the list
 * and the view is refreshed. readState stores nothing of its own and simply clears the sheet
 * again.
 */
package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.ConditionalFormats;

/** Removes every conditional format of a sheet; undo puts them back. */
public class ClearConditionalFormattingCommand extends SheetCommand {
	public ConditionalFormats _conditionalFormatting = null;
	private final ArrayList<ConditionalFormats.ConditionalFormat> _removed = new ArrayList<>();

	@Override
	public final void redo() {
		try {
			HSSFSheet sheet = sheet();
			// The list is fetched from the sheet on the first redo only and is kept for undo.
			if (_conditionalFormatting == null && sheet != null)
				_conditionalFormatting = sheet.u();
			if (_conditionalFormatting == null || sheet == null)
				return;
			_removed.clear();
			// The entries are copied out before the clear; each redo replaces the saved copy with
			// the entries present at that moment.
			_removed.addAll(_conditionalFormatting.formats);
			_conditionalFormatting.formats.clear();
			_conditionalFormatting.a(sheet);
			refreshViewer();
		} catch (Throwable t) {
			report(t);
		}
	}

	@Override
	public final void undo() {
		HSSFSheet sheet = sheet();
		if (_conditionalFormatting == null || sheet == null)
			return;
		// Inserting at index 0 puts the restored formats ahead of any format added since the
		// clear.
		_conditionalFormatting.formats.addAll(0, _removed);
		// Emptied so a second undo cannot add the same formats twice.
		_removed.clear();
		_conditionalFormatting.a(sheet);
		refreshViewer();
	}

	@Override
	public final int getCommandId() {
		return 71;
	}

	@Override
	public final void readState(ExcelViewer excelViewer, HSSFWorkbook workbook, RandomAccessFile stream) throws IOException {
		super.readState(excelViewer, workbook, stream);
		redo();
	}

	@Override
	public final void release() {
		super.release();
		_conditionalFormatting = null;
		_removed.clear();
	}
}
