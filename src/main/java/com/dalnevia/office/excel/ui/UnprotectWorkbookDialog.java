package com.dalnevia.office.excel.ui;

/** The answer of the unprotect-workbook password prompt (WorkbookProtectionDialog). */
public final class UnprotectWorkbookDialog {

	private UnprotectWorkbookDialog() {
	}

	public interface Listener {
		/** The password typed (null when empty); zeroed once this returns. */
		void onPasswordEntered(char[] password);
	}
}
