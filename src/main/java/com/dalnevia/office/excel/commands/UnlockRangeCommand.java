/*
 * Unlocks a sheet's protected ranges with a password hash and can undo it. redo notes which ranges
 * have flag a set, then calls protection.b with the hash and suites. It keeps in _opened only the
 * ranges whose flag was unset before the call and set after it, and undo clears a on just those.
 * The hash and suites go to the edit log, and readState rebuilds them and calls redo.
 */
package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HashBytes;
import org.apache.poi.hssf.usermodel.SheetProtection;

/**
 * Opens, for this session, the protected ranges of a sheet that a password opens (its 16-bit hash,
 * and its salted hash for each range that keeps one: the suites). Undo closes them again.
 */
public class UnlockRangeCommand extends SheetCommand {
	public int _passwordHash = 0;
	public ArrayList<SheetProtection.RangeHash> _suites = null;
	private final ArrayList<Integer> _opened = new ArrayList<>();

	@Override
	public final void redo() {
		try {
			SheetProtection protection = sheetProtection();
			if (protection == null)
				return;
			// One flag per range, F() of them, read before the call so that ranges already open
			// are left alone by undo.
			boolean[] wasOpen = new boolean[protection.F()];
			for (int k = 0; k < wasOpen.length; k++)
				wasOpen[k] = protection.b(k).a;
			protection.b(null, _passwordHash, _suites);
			_opened.clear();
			for (int k = 0; k < wasOpen.length; k++) {
				if (!wasOpen[k] && protection.b(k).a)
					_opened.add(k);
			}
			refreshViewer();
		} catch (Throwable e) {
			report(e);
		}
	}

	@Override
	public final void undo() {
		SheetProtection protection = sheetProtection();
		if (protection == null)
			return;
		for (int index : _opened) {
			// An index at or past F() is skipped, in case the range count has dropped since redo.
			if (index < protection.F())
				protection.b(index).a = false;
		}
		_opened.clear();
		refreshViewer();
	}

	@Override
	public final int getCommandId() {
		return 60;
	}

	@Override
	public final void writeState(RandomAccessFile stream) throws IOException {
		stream.writeInt(_sheetIndex);
		stream.writeInt(_passwordHash);
		// A null suite list is written as count 0, and readState then rebuilds it as an empty list
		// rather than null.
		int count = _suites == null ? 0 : _suites.size();
		stream.writeInt(count);
		for (int k = 0; k < count; k++) {
			// Each suite is written as its range int, then the hash length and the hash bytes, the
			// order readState reads them in.
			byte[] hash = _suites.get(k).b.b();
			stream.writeInt(_suites.get(k).a);
			stream.writeInt(hash.length);
			stream.write(hash);
		}
	}

	@Override
	public final void readState(ExcelViewer excelViewer, HSSFWorkbook workbook, RandomAccessFile stream) throws IOException {
		super.readState(excelViewer, workbook, stream);
		_passwordHash = stream.readInt();
		int count = stream.readInt();
		_suites = new ArrayList<>();
		for (int k = 0; k < count; k++) {
			int range = stream.readInt();
			byte[] hash = new byte[stream.readInt()];
			stream.readFully(hash);
			_suites.add(new SheetProtection.RangeHash(range, new HashBytes(hash)));
		}
		redo();
	}
}
