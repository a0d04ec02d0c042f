package com.dalnevia.office.excel.ui;

import android.content.Context;

import com.dalnevia.office.excel.R;

/**
 * "Delete sheet": the sheet list of SheetPickerDialog; a tap closes it and hands the sheet's index
 * to the callback (the viewer then asks for a confirmation and deletes it).
 */
public class SheetRemoveDialog extends SheetPickerDialog {

	public SheetRemoveDialog(Context context, org.apache.poi.hssf.usermodel.HSSFWorkbook workbook, final SheetMenuActions.Callback callback) {
		super(context, workbook, new Listener() {
			@Override
			public void onItemSelected(int sheetIndex) {
				if (callback != null) {
					callback.onSheetSelected(sheetIndex);
				}
			}
		});
		setTitle(R.string.excel_delete_sheet_title);
	}
}
