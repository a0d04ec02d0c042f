package com.dalnevia.office.excel.ui;

import android.app.Activity;

import com.dalnevia.office.excel.R;

/**
 * Asks for the password of the protected workbook, to unprotect it; the listener checks it. The
 * message says whether the protection locks the workbook's structure.
 */
public class WorkbookProtectionDialog extends ProtectionPasswordDialog {

	private final UnprotectWorkbookDialog.Listener listener;

	public WorkbookProtectionDialog(Activity activity, UnprotectWorkbookDialog.Listener listener,
			boolean structureLocked) {
		super(activity, R.string.excel_protect_workbook_unprotect_menu, false, null, 0, false);
		this.listener = listener;
		if (structureLocked) {
			setMessage(activity.getString(R.string.excel_workbook_protected));
		}
	}

	@Override
	void onConfirmed(char[] password, int lockedBits) {
		listener.onPasswordEntered(password);
	}
}
