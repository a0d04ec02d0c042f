package com.dalnevia.office.excel.ui;

import android.app.Activity;

import com.dalnevia.office.excel.R;

/**
 * Asks a protected sheet's password to open its protected ranges (the cells a password lets users
 * change): the whole sheet's, as no cells are named. The message says whether the protection locks
 * the sheet's objects and formatting too.
 */
public class ShowSheetOptionsDialog extends ProtectionPasswordDialog {

	private final SheetPasswordDialog.Listener listener;
	private final int sheetIndex;

	public ShowSheetOptionsDialog(Activity activity, SheetPasswordDialog.Listener listener, int sheetIndex,
			boolean objectsLocked) {
		super(activity, R.string.excel_unlock_ranges_title, false, null, 0, false);
		this.listener = listener;
		this.sheetIndex = sheetIndex;
		if (objectsLocked) {
			setMessage(activity.getString(R.string.excel_sheet_protected));
		}
	}

	@Override
	void onConfirmed(char[] password, int lockedBits) {
		listener.onPasswordEntered(sheetIndex, new org.apache.poi.hssf.b.CellRangeAddressBase(0, 65535, 0, 255), password);
	}
}
