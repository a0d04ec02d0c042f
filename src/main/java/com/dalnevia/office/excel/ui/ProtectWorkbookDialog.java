package com.dalnevia.office.excel.ui;

import android.app.Activity;

import com.dalnevia.office.excel.R;

/**
 * Protects the workbook: an optional password, typed twice, and whether its structure (adding,
 * moving, removing sheets) and its windows are locked (WorkbookProtectionOptions' bits; the
 * structure is locked at the start unless the workbook says otherwise). OK hands the password's hash
 * (0 without one) and the bits to the listener.
 */
public class ProtectWorkbookDialog extends ProtectionPasswordDialog {

	public interface Listener {
		/** Protect the workbook with the password hash (0: none) and WorkbookProtectionOptions' bits. */
		void onProtectWorkbook(int passwordHash, int flags);
	}

	private final Listener listener;

	public ProtectWorkbookDialog(Activity activity, Listener listener, org.apache.poi.hssf.usermodel.WorkbookProtection protection) {
		super(activity, R.string.excel_protect_workbook_title, true,
				activity.getResources().getStringArray(R.array.excel_protect_workbook_options),
				lockedBits(protection), true);
		this.listener = listener;
	}

	private static int lockedBits(org.apache.poi.hssf.usermodel.WorkbookProtection protection) {
		if (protection == null || !(protection.b() || protection.c())) {
			return WorkbookProtectionOptions.STRUCTURE;
		}
		return (protection.b() ? WorkbookProtectionOptions.STRUCTURE : 0)
				| (protection.c() ? WorkbookProtectionOptions.WINDOWS : 0);
	}

	@Override
	void onConfirmed(char[] password, int lockedBits) {
		listener.onProtectWorkbook(org.apache.poi.hssf.usermodel.WorkbookProtection.a(password), lockedBits);
	}
}
