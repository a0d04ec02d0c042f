package com.dalnevia.office.excel.ui;

import android.app.Activity;

import com.dalnevia.office.excel.R;

/**
 * Asks for the password of a protected sheet, when its locked cells are to be changed (the cells are
 * kept for the caller) or the sheet is to be unprotected; the listener checks it.
 */
public class UnprotectSheetDialog extends ProtectionPasswordDialog {

	public interface Listener {
		/** The password typed (null when empty) for the sheet; zeroed once this returns. */
		void onPasswordEntered(int sheetIndex, char[] password);
	}

	private final Listener listener;
	private final int sheetIndex;
	/** The cells the user wanted to change, or null. */
	public final org.apache.poi.hssf.b.CellRangeAddressBase cells;

	public UnprotectSheetDialog(Activity activity, Listener listener, int sheetIndex, org.apache.poi.hssf.b.CellRangeAddressBase cells) {
		super(activity, R.string.excel_protect_sheet_unprotect_menu, false, null, 0, false);
		this.listener = listener;
		this.sheetIndex = sheetIndex;
		this.cells = cells;
	}

	@Override
	void onConfirmed(char[] password, int lockedBits) {
		listener.onPasswordEntered(sheetIndex, password);
	}
}
