/*
 * Removes a sheet's protection as an undoable command. prepare() saves the password hash, hash
 * value, algorithm name, salt and spin count; redo() sets the flag a and blanks those five
 * settings; undo() clears a and writes the saved values back. Each step quits when
 * sheetProtection() gives null or when a is already in the state the step would leave. readState()
 * restores the base state, then runs prepare() before redo(), so the saved values are read before
 * they are blanked.
 */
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
	/**
	 * Stays -1 unless prepare() reads a spin count; redo() also writes -1 when it blanks the
	 * settings.
	 */
	private long _spinCountOld = -1L;
	/**
	 * Set only by a redo that took effect, so undo() changes nothing before one.
	 */
	private boolean _done;

	public final void prepare() {
		SheetProtection protection = sheetProtection();
		if (protection == null || protection.a)
			return;
		_passwordHashOld = protection.getPasswordHash();
		_hashValueOld = protection.getHashValue();
		_algorithmNameOld = protection.getAlgorithmName();
		_saltValueOld = protection.getSaltValue();
		_spinCountOld = protection.getSpinCount();
	}

	@Override
	public final void redo() {
		try {
			SheetProtection protection = sheetProtection();
			if (protection == null || protection.a)
				return;
			protection.a = true;
			protection.setPasswordHash(0);
			protection.setHashValue(null);
			protection.setAlgorithmName(null);
			protection.setSaltValue(null);
			protection.setSpinCount(-1L);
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
			protection.setPasswordHash(_passwordHashOld);
			protection.setHashValue(_hashValueOld);
			protection.setAlgorithmName(_algorithmNameOld);
			protection.setSaltValue(_saltValueOld);
			protection.setSpinCount(_spinCountOld);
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
