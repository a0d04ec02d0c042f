package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.dalnevia.office.excel.R;

/**
 * Base of the conditional-formatting rule dialogs (highlight cells, top/bottom/average): an alert
 * dialog over a sheet whose OK calls apply(). The subclass sets its view and title before
 * super.onCreate. rule is the rule shown for editing (null for a new one); range is the
 * differential format the new rule applies, light red fill with dark red text.
 */
public abstract class ConditionalFormattingDialog extends android.support.v7.app.AlertDialog implements DialogInterface.OnClickListener {
	protected org.apache.poi.hssf.usermodel.HSSFSheet sheet;
	protected org.apache.poi.hssf.usermodel.ConditionalFormats.Rule rule;
	protected org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat range;

	protected ConditionalFormattingDialog(Context context, org.apache.poi.hssf.usermodel.HSSFSheet sheet) {
		super(context);
		this.sheet = sheet;
		range = new org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat();
		range.a = new org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat.FillPart();
		range.a.a = 0xFFFFC7CE;
		range.b = new org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat.FontPart();
		range.b.a = 0xFF9C0006;
		range.b.l = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Context context = getContext();
		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), this);
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), this);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE) {
			apply();
		}
	}

	/** Hands the chosen rule to the dialog's listener. */
	protected abstract void apply();
}
