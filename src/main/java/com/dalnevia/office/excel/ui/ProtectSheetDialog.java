package com.dalnevia.office.excel.ui;

import android.app.Activity;

import com.dalnevia.office.excel.R;

/**
 * Protects a sheet: an optional password, typed twice, and what users may still do on the sheet
 * (SheetProtectionOptions' bits, the sheet's current ones at the start). OK hands the sheet, the
 * password's hash (0 without one) and the bits to the listener.
 */
public class ProtectSheetDialog extends ProtectionPasswordDialog {

	/** What a new protection locks: everything but selecting cells (as the sheet's protection starts). */
	static final int DEFAULT_LOCKS = ~(SheetProtectionOptions.SELECT_LOCKED_CELLS
			| SheetProtectionOptions.SELECT_UNLOCKED_CELLS) & 0x7FFF;

	public interface Listener {
		/** Protect the sheet with the password hash (0: none) and SheetProtectionOptions' bits. */
		void onProtectSheet(int sheetIndex, int passwordHash, int flags);
	}

	private final Listener listener;
	private final int sheetIndex;

	public ProtectSheetDialog(Activity activity, Listener listener, int sheetIndex,
			org.apache.poi.hssf.usermodel.SheetProtection protection) {
		super(activity, R.string.excel_protect_sheet_title, true,
				activity.getResources().getStringArray(R.array.excel_protect_sheet_options),
				protection != null ? lockedBits(protection) : DEFAULT_LOCKS, false);
		this.listener = listener;
		this.sheetIndex = sheetIndex;
	}

	/** The protection's lock bits, bit 0 (objects) to 14 (selecting unlocked cells). */
	static int lockedBits(org.apache.poi.hssf.usermodel.SheetProtection p) {
		boolean[] bits = { p.isObjectsLocked(), p.isScenariosLocked(), p.isFormatCellsLocked(), p.isFormatColumnsLocked(), p.isFormatRowsLocked(), p.isInsertColumnsLocked(), p.isInsertRowsLocked(), p.isInsertHyperlinksLocked(), p.isDeleteColumnsLocked(), p.isDeleteRowsLocked(), p.isSelectLockedCellsLocked(),
				p.isSortLocked(), p.isAutoFilterLocked(), p.isPivotTablesLocked(), p.isSelectUnlockedCellsLocked() };
		int flags = 0;
		for (int bit = 0; bit < bits.length; bit++) {
			if (bits[bit]) {
				flags |= 1 << bit;
			}
		}
		return flags;
	}

	@Override
	void onConfirmed(char[] password, int lockedBits) {
		listener.onProtectSheet(sheetIndex, org.apache.poi.hssf.usermodel.WorkbookProtection.a(password), lockedBits);
	}
}
