/*
 * Builds a vertical dialog of two operator spinners with value fields and an and/or choice between
 * them, all preset from the operators and joiner passed in. On OK it reports the spinner
 * positions, the typed texts and whether "and" is checked. The column values passed in feed the
 * suggestions of both value fields. The widgets are made in onCreate and read in onClick, so OK is
 * heard only once the dialog has been shown.
 */
package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.dalnevia.office.excel.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The custom filter of a column: two conditions (an operator and a value, the column's values
 * offered while typing) joined by "and" or "or". Operators are the auto-filter's codes by spinner
 * position: 0 none, 1 less, 2 equal, 3 less or equal, 4 greater, 5 not equal, 6 greater or equal.
 * OK hands them to the filter panel (Listener.applyCustomFilter).
 */
public final class FilterValuesTask extends android.support.v7.app.AlertDialog implements DialogInterface.OnClickListener {

	/** Hears the custom filter chosen: operator 0 leaves a condition out. */
	public interface Listener {
		void applyCustomFilter(int operator1, String filter1, int operator2, String filter2, boolean and);
	}

	private final Listener listener;
	private final int operator1;
	private final int operator2;
	private final boolean and;
	private final List<String> values;
	private Spinner operatorSpinner1;
	private Spinner operatorSpinner2;
	private AutoCompleteTextView valueField1;
	private AutoCompleteTextView valueField2;
	private RadioButton andButton;

	public FilterValuesTask(Context context, Listener listener, int operator1, int operator2, boolean and, List<String> values) {
		super(context);
		this.listener = listener;
		this.operator1 = operator1;
		this.operator2 = operator2;
		this.and = and;
		// A null list becomes an empty one, so the suggestion adapters always get a list and
		// simply offer nothing.
		this.values = values != null ? values : new ArrayList<String>();
	}

	private Spinner operatorSpinner(Context context, int operator) {
		Spinner spinner = new Spinner(context);
		// The blank first entry makes a spinner position equal its operator code, so onClick can
		// hand the position on unchanged.
		spinner.setAdapter(new ArrayAdapter<CharSequence>(context, android.R.layout.simple_spinner_dropdown_item, new CharSequence[] { "",
				context.getString(R.string.ef_less), context.getString(R.string.ef_equals), context.getString(R.string.ef_lessorequal),
				context.getString(R.string.ef_greater), context.getString(R.string.ef_notequals), context.getString(R.string.ef_greaterorequal) }));
		// An operator outside 0..6 leaves the spinner on its first, blank entry, which reads back
		// as 0 and drops the condition; for example 9 comes back as 0.
		if (operator >= 0 && operator <= 6) {
			spinner.setSelection(operator);
		}
		return spinner;
	}

	private AutoCompleteTextView valueField(Context context) {
		AutoCompleteTextView field = new AutoCompleteTextView(context);
		field.setSingleLine(true);
		// Suggestions show after one typed character.
		field.setThreshold(1);
		field.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, values));
		return field;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Context context = getContext();
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(pad, pad, pad, 0);
		operatorSpinner1 = operatorSpinner(context, operator1);
		valueField1 = valueField(context);
		RadioGroup joiner = new RadioGroup(context);
		joiner.setOrientation(RadioGroup.HORIZONTAL);
		andButton = new RadioButton(context);
		andButton.setText(R.string.excel_filter_and);
		RadioButton orButton = new RadioButton(context);
		orButton.setText(R.string.excel_filter_or);
		joiner.addView(andButton);
		joiner.addView(orButton);
		(and ? andButton : orButton).setChecked(true);
		operatorSpinner2 = operatorSpinner(context, operator2);
		valueField2 = valueField(context);
		content.addView(operatorSpinner1);
		content.addView(valueField1);
		content.addView(joiner);
		content.addView(operatorSpinner2);
		content.addView(valueField2);
		setView(content);
		setTitle(R.string.ef_custom);
		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), this);
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), this);
		// Everything is set before super.onCreate, which lays the dialog out from the view, title
		// and buttons.
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE && listener != null) {
			// Empty fields are passed as empty strings, not null; "or" is sent as and == false.
			listener.applyCustomFilter(operatorSpinner1.getSelectedItemPosition(), valueField1.getText().toString(),
					operatorSpinner2.getSelectedItemPosition(), valueField2.getText().toString(), andButton.isChecked());
		}
	}
}
