/*
 * Builds one SheetProtection.ProtectedRange from _name, _passwordHash and the non-null entries of
 * _ranges, and hands it to the sheet's protection. _added records whether that happened, so undo
 * acts only after a redo that added a range. writeState and readState carry the sheet index,
 * title, hash, range count and ranges in the same order. readState applies the command again by
 * calling redo at once.
 */
package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.SheetProtection;

/**
 * Undoable addition of a range that users may edit on a protected sheet: its title, its password's
 * 16-bit hash (0: none) and its cells. Nothing is added while the sheet is protected or when the
 * title is taken; undo removes the range of the title.
 */
public class AddRangeProtectionCommand extends SheetCommand {
	public String _name = null;
	public int _passwordHash = 0;
	public ArrayList<org.apache.poi.hssf.b.CellRangeAddress> _ranges = null;
	/**
	 * True only after redo handed a range to the protection; undo resets it, so a second undo does
	 * nothing.
	 */
	private boolean _added;

	@Override
	public final void redo() {
		try {
			SheetProtection protection = sheetProtection();
			// Each guard returns without touching the sheet or _added: no protection, protection.a
			// false, no title or range list, or a non-negative b(_name).
			if (protection == null || !protection.a || _name == null || _ranges == null
					|| protection.b(_name) >= 0)
				return;
			SheetProtection.ProtectedRange range = new SheetProtection.ProtectedRange();
			range.setTitle(_name);
			range.setPasswordHash(_passwordHash);
			for (org.apache.poi.hssf.b.CellRangeAddress ref : _ranges) {
				// Null entries in _ranges are passed over here.
				if (ref != null)
					range.a(ref);
			}
			if (range.i() <= 0)
				return;
			protection.a(range);
			_added = true;
			refreshViewer();
		} catch (Throwable e) {
			// Any throwable from the lookup or the add goes to report, and _added keeps its old
			// value.
			report(e);
		}
	}

	@Override
	public final void undo() {
		SheetProtection protection = sheetProtection();
		if (protection == null || !_added || !protection.a)
			return;
		int index = protection.b(_name);
		if (index >= 0)
			protection.c(index);
		_added = false;
		refreshViewer();
	}

	@Override
	public final int getCommandId() {
		return 61;
	}

	@Override
	public final void writeState(RandomAccessFile stream) throws IOException {
		stream.writeInt(_sheetIndex);
		stream.writeUTF(_name);
		stream.writeInt(_passwordHash);
		// The count goes before the ranges so readState knows how many to read; a null list is
		// written as zero ranges and read back as an empty list.
		stream.writeInt(_ranges == null ? 0 : _ranges.size());
		if (_ranges != null) {
			for (org.apache.poi.hssf.b.CellRangeAddress ref : _ranges)
				ref.b(stream);
		}
	}

	@Override
	public final void readState(ExcelViewer excelViewer, HSSFWorkbook workbook, RandomAccessFile stream) throws IOException {
		super.readState(excelViewer, workbook, stream);
		_name = stream.readUTF();
		_passwordHash = stream.readInt();
		int count = stream.readInt();
		_ranges = new ArrayList<>();
		for (int k = 0; k < count; k++)
			_ranges.add(new org.apache.poi.hssf.b.CellRangeAddress(stream));
		// The read command is applied straight away, so replaying the stream rebuilds the range as
		// well as the fields.
		redo();
	}
}
