package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.content.DialogInterface;

import org.apache.poi.hssf.usermodel.DataValidations;

/**
 * The alert a cell's data validation shows when an entered value breaks its rule (the table view
 * builds the dialog: OK/Cancel for information, Retry/Cancel for stop, Yes/No/Cancel for warning).
 * OK and Yes keep the value; Retry and No go back to the cell to edit it again; Cancel drops the
 * value entered.
 */
public class ValidationAlert implements DialogInterface.OnClickListener {

	/** Goes back to the checked cell: applyRange to edit it again, applyRangeAll to drop the value. */
	public interface ScrollListener {
		void applyRange();

		void applyRangeAll();
	}

	public final DataValidations.DataValidation rule;
	public final Context context;
	public final ScrollListener callback;
	public String title;
	public String message;

	public ValidationAlert(DataValidations.DataValidation rule, Context context, ScrollListener callback) {
		this.rule = rule;
		this.context = context;
		this.callback = callback;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_NEUTRAL) {
			callback.applyRange();
		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			callback.applyRangeAll();
		}
		dialog.dismiss();
	}
}
