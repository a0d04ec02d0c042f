package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.content.DialogInterface;

import com.dalnevia.office.excel.R;

/**
 * "Delete" with no chart shown: asks whether the sheet (named in the title) is to be deleted; Delete
 * hands the sheet to the listener, which removes it.
 */
public class SheetDeleteDialog extends android.support.v7.app.AlertDialog implements DialogInterface.OnClickListener {

	/** Deletes the sheet the user confirmed. */
	public interface Listener {
		void onSheetDeleteConfirmed(org.apache.poi.hssf.usermodel.aq sheet);
	}

	private final org.apache.poi.hssf.usermodel.aq sheet;
	private final Listener listener;

	public SheetDeleteDialog(Context context, org.apache.poi.hssf.usermodel.aq sheet, Listener listener) {
		super(context);
		this.sheet = sheet;
		this.listener = listener;
		org.apache.poi.hssf.usermodel.ax workbook = sheet.m();
		setTitle(workbook != null ? workbook.c(workbook.a(sheet)) : context.getString(R.string.excel_delete_sheet_title));
		setMessage(context.getString(R.string.confirm_delete_item));
		setButton(BUTTON_POSITIVE, context.getString(R.string.delete), this);
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE && listener != null) {
			listener.onSheetDeleteConfirmed(sheet);
		}
	}
}
