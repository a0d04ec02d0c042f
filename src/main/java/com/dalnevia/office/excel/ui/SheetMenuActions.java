package com.dalnevia.office.excel.ui;

/**
 * The sheet menu's picks: a sheet chosen in one of the sheet lists (SheetRemoveDialog, the sheet
 * selector) goes to the Callback by its index in the workbook.
 */
public final class SheetMenuActions {

	/** Gets the index of the sheet the user picked. */
	public interface Callback {
		void onSheetSelected(int sheetIndex);
	}

	private SheetMenuActions() {
	}
}
