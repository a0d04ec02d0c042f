package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.content.DialogInterface;

import com.dalnevia.office.excel.R;

/**
 * "Delete" on the sheet's cells: shift the cells to the right of the selection left, shift the
 * cells below it up, or delete its entire rows or columns. The pick goes to the listener, which
 * deletes from the sheet the dialog was opened on.
 */
public class SheetDeleteDialog extends android.support.v7.app.AlertDialog {

	public static final int SHIFT_LEFT = 0, SHIFT_UP = 1, ENTIRE_ROW = 2, ENTIRE_COLUMN = 3;

	/** Deletes the selected cells the way picked (SHIFT_LEFT, SHIFT_UP, ENTIRE_ROW, ENTIRE_COLUMN). */
	public interface Listener {
		void onDelete(org.apache.poi.hssf.usermodel.HSSFSheet sheet, int choice);
	}

	private final org.apache.poi.hssf.usermodel.HSSFSheet sheet;
	private final Listener listener;

	public SheetDeleteDialog(Context context, org.apache.poi.hssf.usermodel.HSSFSheet sheet, Listener listener) {
		super(context);
		this.sheet = sheet;
		this.listener = listener;
		setTitle(R.string.excel_delete);
		android.widget.ListView list = new android.widget.ListView(context);
		list.setAdapter(new android.widget.ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_1,
				context.getResources().getTextArray(R.array.excel_delete_cells_options)));
		list.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
				dismiss();
				if (SheetDeleteDialog.this.listener != null) {
					SheetDeleteDialog.this.listener.onDelete(SheetDeleteDialog.this.sheet, position);
				}
			}
		});
		setView(list);
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (DialogInterface.OnClickListener) null);
	}
}
