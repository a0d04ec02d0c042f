package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.os.Bundle;

import com.dalnevia.office.excel.R;

/**
 * Conditional formatting "Unique values": OK hands the listener the rule's format (the base's light
 * red fill with dark red text) for the cells whose value is unique in the selection.
 */
public final class UniqueRuleDialog extends ConditionalFormattingDialog {

	/** Adds the rule to the selected cells. */
	public interface Listener {
		void addUniqueRule(org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat format);
	}

	private final Listener listener;

	public UniqueRuleDialog(Context context, Listener listener) {
		super(context, null);
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitle(R.string.excel_unique_rule_title);
		setMessage(getContext().getString(R.string.excel_unique_rule_message));
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void apply() {
		if (listener != null) {
			listener.addUniqueRule(range);
		}
	}
}
