package com.dalnevia.office.excel.ui;

/** The answer of the password prompt of a protected sheet's ranges (ShowSheetOptionsDialog). */
public final class SheetPasswordDialog {

	private SheetPasswordDialog() {
	}

	public interface Listener {
		/**
		 * The password typed (null when empty) for the cells of the sheet it should open; zeroed
		 * once this returns.
		 */
		void onPasswordEntered(int sheetIndex, org.apache.poi.hssf.b.CellRangeAddressBase cells, char[] password);
	}
}
