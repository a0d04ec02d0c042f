/*
 * Removes the workbook's protection as an undoable command, working on the object that the
 * workbook's M() returns. prepare() reads five values through d() to h() while the flag a is
 * false. redo() sets a and passes 0, nulls and -1 to the b, c and d setters. undo() clears a and
 * passes the saved values back through the same setters, but only after a redo took effect, as
 * _done records. writeState() writes nothing, so readState() only rebinds the viewer and the
 * workbook, then runs prepare() and redo().
 */
package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HashBytes;
import org.apache.poi.hssf.usermodel.WorkbookProtection;

/**
 * Undoable removal of the workbook's protection. prepare() keeps the password (its 16-bit hash and
 * salted hash), so undo protects the workbook again with it; the lock flags stay.
 */
public class UnprotectWorkbookCommand extends SheetCommand {
	private int _passwordHashOld;
	private HashBytes _hashValueOld;
	private String _algorithmNameOld;
	private HashBytes _saltValueOld;
	private long _spinCountOld = -1L;
	private boolean _done;

	/**
	 * Null when no workbook is bound, and every step below then returns without change.
	 */
	private WorkbookProtection protection() {
		return _workbook == null ? null : _workbook.M();
	}

	public final void prepare() {
		WorkbookProtection protection = protection();
		if (protection == null || protection.a)
			return;
		_passwordHashOld = protection.d();
		_hashValueOld = protection.e();
		_algorithmNameOld = protection.f();
		_saltValueOld = protection.g();
		_spinCountOld = protection.h();
	}

	@Override
	public final void redo() {
		try {
			WorkbookProtection protection = protection();
			if (protection == null || protection.a)
				return;
			protection.a = true;
			protection.b(0);
			// The casts choose the overloads that take a HashBytes or a String, since b, c and d
			// are overloaded.
			protection.c((HashBytes) null);
			protection.b((String) null);
			protection.d((HashBytes) null);
			protection.b(-1L);
			_done = true;
			refreshViewer();
		} catch (Throwable e) {
			report(e);
		}
	}

	@Override
	public final void undo() {
		try {
			WorkbookProtection protection = protection();
			if (protection == null || !_done || !protection.a)
				return;
			protection.a = false;
			protection.b(_passwordHashOld);
			protection.c(_hashValueOld);
			protection.b(_algorithmNameOld);
			protection.d(_saltValueOld);
			protection.b(_spinCountOld);
			_done = false;
			refreshViewer();
		} catch (Throwable e) {
			report(e);
		}
	}

	@Override
	public final int getCommandId() {
		return 52;
	}

	@Override
	public final void writeState(RandomAccessFile stream) throws IOException {
	}

	@Override
	public final void readState(ExcelViewer excelViewer, HSSFWorkbook workbook, RandomAccessFile stream) throws IOException {
		// Held weakly so this command does not keep the viewer reachable.
		_excelViewerRef = new WeakReference<ExcelViewer>(excelViewer);
		_workbook = workbook;
		prepare();
		redo();
	}
}
