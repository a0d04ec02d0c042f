package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HashBytes;
import org.apache.poi.hssf.usermodel.SheetProtection;

/**
 * Undoable removal of a sheet's protection. The sheet's password (its 16-bit hash and salted hash)
 * is kept by prepare(), so undo protects the sheet again with it; the permission flags stay.
 */
public class UnprotectSheetCommand extends SheetCommand {
	private int _passwordHashOld;
	private HashBytes _hashValueOld;
	private String _algorithmNameOld;
	private HashBytes _saltValueOld;
	private long _spinCountOld = -1L;
	private boolean _done;

	public final void prepare() {
		SheetProtection protection = sheetProtection();
		if (protection == null || protection.a)
			return;
		_passwordHashOld = protection.p();
		_hashValueOld = protection.q();
		_algorithmNameOld = protection.r();
		_saltValueOld = protection.s();
		_spinCountOld = protection.t();
	}

	@Override
	public final void redo() {
		try {
			SheetProtection protection = sheetProtection();
			if (protection == null || protection.a)
				return;
			protection.a = true;
			protection.a(0);
			protection.a((HashBytes) null);
			protection.a((String) null);
			protection.b((HashBytes) null);
			protection.a(-1L);
			_done = true;
			refreshViewer();
		} catch (Throwable e) {
			report(e);
		}
	}

	@Override
	public final void undo() {
		try {
			SheetProtection protection = sheetProtection();
			if (protection == null || !_done || !protection.a)
				return;
			protection.a = false;
			protection.a(_passwordHashOld);
			protection.a(_hashValueOld);
			protection.a(_algorithmNameOld);
			protection.b(_saltValueOld);
			protection.a(_spinCountOld);
			_done = false;
			refreshViewer();
		} catch (Throwable e) {
			report(e);
		}
	}

	@Override
	public final int getCommandId() {
		return 54;
	}

	@Override
	public final void readState(ExcelViewer excelViewer, HSSFWorkbook workbook, RandomAccessFile stream) throws IOException {
		super.readState(excelViewer, workbook, stream);
		prepare();
		redo();
	}
}
