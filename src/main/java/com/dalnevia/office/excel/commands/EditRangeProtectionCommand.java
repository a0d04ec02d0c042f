/*
 * Records an edit of a named protected range on one sheet so it can be undone, redone and saved;
 * the edit covers the range's title, password data and list of cell ranges. prepare must run
 * before the first redo: it finds the range by _nameOld and copies its current password fields and
 * cell ranges into the old-value fields. applyProtection writes either the new or the old set onto
 * the range found by name. It deletes the range instead when the list to apply is empty or nothing
 * remains on it afterwards. writeState stores the sheet index, both titles and the new values, and
 * readState reads them back, then calls prepare and redo.
 */
package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.exceptions.ErrorReporter;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HashBytes;
import org.apache.poi.hssf.usermodel.SheetProtection;

public class EditRangeProtectionCommand extends ExcelUndoCommand {
	public WeakReference<ExcelViewer> _excelViewerRef = null;
	public HSSFWorkbook _workbook = null;
	public int _sheetIndex = -1;
	public String _name = null;
	/**
	 * New password values to apply; _hashValue and _saltValue may be null, and writeState saves
	 * them behind a presence flag.
	 */
	public int _passwordHash = 0;
	public HashBytes _hashValue = null;
	public String _algorithmName = null;
	public HashBytes _saltValue = null;
	public long _spinCount = -1l;
	public ArrayList<org.apache.poi.hssf.b.CellRangeAddress> _ranges = null;

	/**
	 * Title before the edit; redo finds the range by it and undo finds it by _name.
	 */
	public String _nameOld = null;
	private int _passwordHashOld = 0;
	private HashBytes _hashValueOld = null;
	private String _algorithmNameOld = null;
	private HashBytes _saltValueOld = null;
	/**
	 * Stays -1 until prepare copies the range's real spin count.
	 */
	private long _spinCountOld = -1l;
	private ArrayList<org.apache.poi.hssf.b.CellRangeAddress> _rangesOld = null;

	private ExcelViewer getViewer() {
		if (_excelViewerRef == null)
			return null;
		return _excelViewerRef.get();
	}

	public final void prepare() {
		if (_workbook == null)
			return;
		if (_sheetIndex < 0)
			return;

		try {
			HSSFSheet sheet = _workbook.f(_sheetIndex);
			if (sheet == null)
				return;

			SheetProtection prs = sheet.B();
			if (prs == null)
				return;

			int index = prs.b(_nameOld);
			if (index < 0)
				return;

			SheetProtection.ProtectedRange pr = prs.b(index);
			if (pr == null)
				return;
			_passwordHashOld = pr.getPasswordHash();
			_hashValueOld = pr.getHashValue();
			_algorithmNameOld = pr.getAlgorithmName();
			_saltValueOld = pr.getSaltValue();
			_spinCountOld = pr.getSpinCount();
			// A list left from an earlier prepare is emptied so its ranges are not added twice.
			if (_rangesOld != null)
				_rangesOld.clear();
			int rangesNo = pr.i();
			for (int i = 0; i < rangesNo; ++i) {
				org.apache.poi.hssf.b.CellRangeAddress ref = pr.b(i);
				// Null entries are skipped, and the list is created only for the first non-null
				// one, so a never-created list stays null when no entry qualifies.
				if (ref != null) {
					if (_rangesOld == null)
						_rangesOld = new ArrayList<org.apache.poi.hssf.b.CellRangeAddress>();
					_rangesOld.add(ref);
				}
			}
		} catch (Throwable e) {

		}
	}

	private void applyProtection(String oldName, String newName,
			int passwordHash, HashBytes hashValue, String algorithmName,
			HashBytes saltValue, long spinCount,
			ArrayList<org.apache.poi.hssf.b.CellRangeAddress> ranges) {
		if (_workbook == null)
			return;
		if (_sheetIndex < 0)
			return;
		if (oldName == null)
			return;
		if (newName == null)
			return;

		HSSFSheet sheet = _workbook.f(_sheetIndex);
		if (sheet == null)
			return;

		SheetProtection prs = sheet.B();
		if (prs == null)
			return;

		// Returns without change while the protection object's flag a is false.
		if (prs.a == false)
			return;

		int index = prs.b(oldName);
		if (index < 0)
			return;

		int rangesNo = 0;
		if (ranges != null)
			rangesNo = ranges.size();
		// A null or empty list deletes the protected range at that index instead of updating it,
		// so an undo whose _rangesOld is null or empty deletes the range.
		if (rangesNo <= 0) {
			prs.c(index);
			return;
		}

		SheetProtection.ProtectedRange pr = prs.b(index);
		if (pr == null) {
			prs.c(index);
			return;
		}
		pr.a = false;
		pr.setPasswordHash(passwordHash);
		pr.setHashValue(hashValue);
		pr.setAlgorithmName(algorithmName);
		pr.setSaltValue(saltValue);
		pr.setSpinCount(spinCount);
		pr.setTitle(newName);

		pr.j();

		// Null entries are skipped; a list of [A, null, B] adds two ranges.
		for (int i = 0; i < rangesNo; ++i) {
			org.apache.poi.hssf.b.CellRangeAddress ref = ranges.get(i);
			if (ref != null)
				pr.a(ref);
		}

		// When the range's count is zero or less after the loop, the whole protected range is
		// removed.
		if (pr.i() <= 0) {
			prs.c(index);
			return;
		}
	}

	/**
	 * The flag comes first and the string follows only when present, so a null survives the round
	 * trip through readOptionalString.
	 */
	private static void writeOptionalString(RandomAccessFile raf, String value)
			throws IOException {
		boolean hasValue = value != null;
		raf.writeBoolean(hasValue);
		if (hasValue)
			raf.writeUTF(value);
	}

	private static String readOptionalString(RandomAccessFile raf)
			throws IOException {
		boolean hasValue = raf.readBoolean();
		if (hasValue)
			return raf.readUTF();
		return null;
	}

	@Override
	public final void writeState(RandomAccessFile raf) throws IOException {
		raf.writeInt(_sheetIndex);
		raf.writeUTF(_nameOld);
		raf.writeUTF(_name);
		raf.writeInt(_passwordHash);
		// Hash and salt are saved in their string form; readState rebuilds them with HashBytes.a.
		writeOptionalString(raf, _hashValue != null ? _hashValue.a()
				: null);
		writeOptionalString(raf, _algorithmName);
		writeOptionalString(raf, _saltValue != null ? _saltValue.a()
				: null);
		raf.writeLong(_spinCount);
		// Nulls are counted out first so the count matches the ranges that follow: three entries
		// with one null write 2, then two ranges.
		int rangesNo = 0;
		int writtenNo = 0;
		if (_ranges != null) {
			rangesNo = _ranges.size();
			for (int i = 0; i < rangesNo; ++i)
				if (_ranges.get(i) != null)
					++writtenNo;
		}
		raf.writeInt(writtenNo);
		for (int i = 0; i < rangesNo; ++i) {
			org.apache.poi.hssf.b.CellRangeAddress ref = _ranges.get(i);
			if (ref != null)
				ref.b(raf);
		}
	}

	@Override
	public final void readState(ExcelViewer excelViewer, HSSFWorkbook workbook,
			RandomAccessFile raf) throws IOException {
		_excelViewerRef = new WeakReference<ExcelViewer>(excelViewer);
		_workbook = workbook;
		_sheetIndex = raf.readInt();
		_nameOld = raf.readUTF();
		_name = raf.readUTF();
		_passwordHash = raf.readInt();
		// readOptionalString returns null when the flag was false, and that null is what HashBytes.a
		// receives.
		_hashValue = HashBytes.a(readOptionalString(raf));
		_algorithmName = readOptionalString(raf);
		_saltValue = HashBytes.a(readOptionalString(raf));
		_spinCount = raf.readLong();
		// This count is the number of non-null ranges that writeState wrote.
		int rangesNo = raf.readInt();
		if (_ranges != null)
			_ranges.clear();
		for (int i = 0; i < rangesNo; ++i) {
			org.apache.poi.hssf.b.CellRangeAddress ref = new org.apache.poi.hssf.b.CellRangeAddress(raf);
			if (_ranges == null)
				_ranges = new ArrayList<org.apache.poi.hssf.b.CellRangeAddress>();
			_ranges.add(ref);
		}
		// prepare must run before redo so the old values are captured before the range is
		// overwritten.
		prepare();
		redo();
	}

	@Override
	public final void undo() {
		try {
			// The titles are swapped, so the range is found by its new title and renamed back to
			// _nameOld.
			applyProtection(_name, _nameOld, _passwordHashOld, _hashValueOld,
					_algorithmNameOld, _saltValueOld, _spinCountOld, _rangesOld);
		} catch (Throwable e) {
			ExcelViewer excelViewer = getViewer();
			if (excelViewer != null)
				ErrorReporter.report(excelViewer, e);
		}
	}

	@Override
	public final void redo() {
		try {
			applyProtection(_nameOld, _name, _passwordHash, _hashValue,
					_algorithmName, _saltValue, _spinCount, _ranges);
		} catch (Throwable e) {
			ExcelViewer excelViewer = getViewer();
			if (excelViewer != null)
				ErrorReporter.report(excelViewer, e);
		}
	}

	@Override
	public final void release() {
		if (_excelViewerRef != null) {
			_excelViewerRef.clear();
			_excelViewerRef = null;
		}
		_workbook = null;
		_name = null;
		_hashValue = null;
		_algorithmName = null;
		_saltValue = null;
		_ranges = null;
		_nameOld = null;
		_hashValueOld = null;
		_algorithmNameOld = null;
		_saltValueOld = null;
		_rangesOld = null;
	}

	@Override
	public final int getCommandId() {
		return 59;
	}
}
